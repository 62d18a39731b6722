package lv.welritor.jubilar.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.util.Calendar;
import java.util.List;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.helpers.NotificationsHelper;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.CalendarEventItem;
import lv.welritor.jubilar.utils.AppUtils;
import lv.welritor.jubilar.utils.Constants;
import lv.welritor.jubilar.widget.WidgetUpdater;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Broadcast receiver fired by the repeating alarm; each run may raise the daily reminder
 * notification and refresh widgets on even hours, then records a status line in preferences.
 */
public class BackgroundProcess extends BroadcastReceiver {
    public Context mCtx;
    public void onReceive(Context context, Intent intent) {
        mCtx = context;
        // Defaults apply when a preference is unset: reminder off, notification mode, hour "10".
        boolean reminderEnabled = PrefManager.getInstance().getBooleanPreferenceByName(PrefManager.IS_REMINDER_ON, false);
        String displayMode = PrefManager.getInstance().getPreferenceByName(PrefManager.REMINDER_DISPLAY_MODE, "NOTIFICATION");
        String reminderHour = PrefManager.getInstance().getPreferenceByName(PrefManager.REMINDER_TIME, "10");
        try {
            // An unknown stored mode string leaves the field at its NOTIFICATION default instead
            // of failing the whole run.
            reminderDisplMode = Constants.ReminderDisplayMode.valueOf(displayMode);
        } catch (Exception e) {

        }
        // The clock is read again here because the field initializers ran when the receiver was
        // constructed, not when this broadcast arrived.
        currentCalendar = Calendar.getInstance();
        currentHour = currentCalendar.get(Calendar.HOUR_OF_DAY);
        currentMin = currentCalendar.get(Calendar.MINUTE);
        // Month is zero-based in Calendar, hence +1; for example 5 March 2024 at 09:07 gives
        // "2024/3/5 09:07".
        final String strDateTime = currentCalendar.get(Calendar.YEAR) + "/" + (currentCalendar.get(Calendar.MONTH) + 1) + "/" + currentCalendar.get(Calendar.DAY_OF_MONTH) + " " + String.format("%02d", currentHour) + ":" + String.format("%02d", currentMin);
        // Same date with only the hour, e.g. "2024/3/5 09"; used as the once-per-hour key for
        // reminders.
        final String strDateAndHour = currentCalendar.get(Calendar.YEAR) + "/" + (currentCalendar.get(Calendar.MONTH) + 1) + "/" + currentCalendar.get(Calendar.DAY_OF_MONTH) + " " + String.format("%02d", currentHour);

        String strProcessInfo = "background-process-timestamp: " + strDateTime;

        // REMINDER ALERT
        if (reminderEnabled) {
            String strLastReminderCallDateAndHour = PrefManager.getInstance().getPreferenceByName(PrefManager.LAST_REMINDER_CALL_DATE_AND_HOUR,"-1");
            // The stored alert hour is compared unpadded, so "9" matches 09:xx but "09" never
            // matches. Since the alarm fires every 15 minutes, the stored date-and-hour key stops
            // a second notification within the same hour.
            if (reminderHour.equals(String.valueOf(currentHour)) && !strLastReminderCallDateAndHour.equals(strDateAndHour)) {
                // Both keys are written before the task starts, so a failed load still counts as
                // done for this hour.
                PrefManager.getInstance().setStringPreference(PrefManager.LAST_REMINDER_CALL_TIMESTAMP, strDateTime);
                PrefManager.getInstance().setStringPreference(PrefManager.LAST_REMINDER_CALL_DATE_AND_HOUR, strDateAndHour);
                // The broadcast is held open until the task has posted its notification.
                pendingResult = goAsync();
                new LoadData().execute();
            }
        }
        try {
            // A non-numeric stored hour throws here and leaves lastUpdateHour at -1, so the
            // even-hour update runs again.
            lastUpdateHour = Integer.valueOf(PrefManager.getInstance().getPreferenceByName(PrefManager.LAST_WIDGET_UPDATE_HOUR, "-1"));
            lastUpdateTimestamp = PrefManager.getInstance().getPreferenceByName(PrefManager.LAST_WIDGET_UPDATE_TIMESTAMP, "");
            strLastNotificationTimestamp = PrefManager.getInstance().getPreferenceByName(PrefManager.LAST_REMINDER_CALL_TIMESTAMP, "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Widgets refresh at most once per even hour (0, 2, ... 22); odd hours are skipped
        // entirely.
        if (currentHour % 2 == 0) {
            if (lastUpdateHour != currentHour) {
                PrefManager.getInstance().setStringPreference(PrefManager.LAST_WIDGET_UPDATE_HOUR, String.valueOf(currentHour));
                PrefManager.getInstance().setStringPreference(PrefManager.LAST_WIDGET_UPDATE_TIMESTAMP, strDateTime);
                lastUpdateTimestamp = strDateTime;
                // The widget refresh is triggered just by constructing the updater.
                new WidgetUpdater(mCtx);
            }
        }
        // Records the last widget and reminder times under PROCESSINFO, overwritten on every run.
        strProcessInfo += " last-widget-update-timestamp: " + lastUpdateTimestamp + " last-reminder-call-timestamp: " + strLastNotificationTimestamp;
        PrefManager.getInstance().setStringPreference(PrefManager.BACKGROUND_INFO, strProcessInfo);
    }

    /**
     * Loads the reminder events off the main thread, then badges the launcher icon and posts one
     * notification on the main thread.
     */
    public class LoadData extends AsyncTask<String, String, String> {
        List<CalendarEventItem> eventsList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... args) {
            eventsList = AppUtils.fetchReminderEvents(currentCalendar);
            return null;
        }

        @Override
        protected void onProgressUpdate(final String... values) {
        }

        @Override
        protected void onPostExecute(final String strData) {
            // An empty result posts nothing and leaves the badge untouched.
            if (eventsList.size() > 0) {
                try {
                    // Badge support depends on the launcher, so a failure here is logged and the
                    // notification is still shown.
                    ShortcutBadger.applyCount(mCtx, eventsList.size());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                NotificationsHelper.createNotificationChannel();
                NotificationsHelper.showNotification(mCtx.getResources().getString(R.string.upcoming_events_title) + " (" + eventsList.size() + ") ...", getContentText(eventsList), "", mCtx.getResources().getString(R.string.remindereventcount), eventsList, currentCalendar, getEventBitmap(eventsList));
            }
            pendingResult.finish();
        }
    }



    /**
     * Joins the events as "name (days), " and then drops the trailing ", ".
     */
    private String getContentText(List<CalendarEventItem> itemsList) {
        String ret = "";
        if (itemsList != null) {
            for (CalendarEventItem item : itemsList) {
                switch (item.getType()) {
                    case IMPORTANTDATE:
                        ret += item.getImpDate().getName() + " (" + item.getDaysToAsString() + "), ";
                        break;
                    case NAMEDAY:
                        ret += item.getContact().getName() + "/" + mCtx.getResources().getString(R.string.nameday) + " (" + item.getDaysToAsString() + "), ";
                        break;
                    case BIRTHDAY:
                        ret += item.getContact().getName() + "/" + mCtx.getResources().getString(R.string.birthday) + " (" + item.getDaysToAsString() + "), ";
                        break;
                }
            }
            // An empty non-null list would make this substring call throw; the caller only passes
            // non-empty lists.
            ret = ret.substring(0, ret.length() - 2);
        }
        return ret;
    }
    /**
     * Picks one picture for the notification, starting from the launcher icon. The loops run in
     * order and a later match overwrites an earlier one, so an important date wins over a
     * birthday, which wins over a name day.
     */
    private Bitmap getEventBitmap(List<CalendarEventItem> itemsList) {
        Bitmap bitmap = BitmapFactory.decodeResource(mCtx.getResources(), R.mipmap.ic_launcher);
        if (itemsList != null) {
            for (CalendarEventItem item : itemsList) {
                if (item.getType() == Constants.CALENDAREVENTTYPE.NAMEDAY && item.getContact() != null) {
                    bitmap = item.getContact().getMainPhoto();
                    break;
                }
            }
            for (CalendarEventItem item : itemsList) {
                if (item.getType() == Constants.CALENDAREVENTTYPE.BIRTHDAY && item.getContact() != null) {
                    bitmap = item.getContact().getMainPhoto();
                    break;
                }
            }
            for (CalendarEventItem item : itemsList) {
                if (item.getType() == Constants.CALENDAREVENTTYPE.IMPORTANTDATE && item.getImpDate() != null) {
                    bitmap = item.getImpDate().getMainImage();
                    break;
                }
            }
        }
        return bitmap;
    }

    private Calendar currentCalendar = Calendar.getInstance();
    private int currentHour = currentCalendar.get(Calendar.HOUR_OF_DAY);
    private int currentMin = currentCalendar.get(Calendar.MINUTE);
    private int lastUpdateHour = -1;
    private String lastUpdateTimestamp = "";
    private String strLastNotificationTimestamp = "";
    private Constants.ReminderDisplayMode reminderDisplMode = Constants.ReminderDisplayMode.NOTIFICATION;
    private PendingResult pendingResult;
}
