/*
 * Builds and posts the app's reminder notification, listing upcoming birthdays, name days and
 * important dates. On Android 8.0 and later createNotificationChannel has to run before
 * showNotification, because the notification is tagged with this channel ID and the channel
 * supplies its importance, lights and sound. showNotification fills an inbox-style list from the
 * event items and attaches a tap action that opens ReminderAlertActivity for the given date. It
 * then clears every notification the app is showing and posts the new one under an ID taken from
 * the clock.
 */
package lv.welritor.jubilar.helpers;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.model.CalendarEventItem;
import lv.welritor.jubilar.ui.activities.ReminderAlertActivity;
import lv.welritor.jubilar.utils.DateAndTimeUtils;

public class NotificationsHelper {

    /**
     * Links the channel created below with the notifications posted later; the name is what users
     * see in the system notification settings.
     */
    public static final String APP_NOTIFICATIONS_CHANNEL_ID = "JUBILAR_NOTIF_CHANNEL";
    public static final String APP_NOTIFICATIONS_CHANNEL_NAME = "Events reminder";

    /**
     * Notifications manipulation methods
     */

    public static void createNotificationChannel() {
        NotificationManager notificationManager;
        AudioAttributes audioAttributes;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // remove the existing channel before recreating it
            notificationManager.deleteNotificationChannel(APP_NOTIFICATIONS_CHANNEL_ID);
            // Android keeps a channel's importance and sound once it is created, so the delete
            // above lets these settings replace earlier ones; high importance lets the reminder
            // show as a heads-up alert.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(APP_NOTIFICATIONS_CHANNEL_ID, APP_NOTIFICATIONS_CHANNEL_NAME, importance);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(false);
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // On these versions the channel's sound is played rather than the builder's setSound
            // further down.
            channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, audioAttributes);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * notifMsgList must not be null, since its size is read directly; an empty list still posts a
     * notification, with a count of zero and no lines.
     */
    @SuppressLint("WrongConstant")
    public static void showNotification(String title, String msgLine1, String subtext, String ticker, List<CalendarEventItem> notifMsgList, Calendar cal, Bitmap icon) {
        NotificationCompat.Builder builder;
        NotificationManager notificationManager;
        NotificationCompat.InboxStyle stack;
        int notificationID;
        builder = new NotificationCompat.Builder(App.getContext());

        builder.setContentTitle(title);
        builder.setContentText(msgLine1);
        builder.setTicker(ticker);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        builder.setLargeIcon(icon);

        stack = new NotificationCompat.InboxStyle();
        stack.setSummaryText(subtext);
        builder.setNumber(notifMsgList.size());

        for (int i = 0; i < notifMsgList.size(); i++) {
            CalendarEventItem eventItem = notifMsgList.get(i);
            // Each known event type adds a bold name line, with birthdays and name days tagged by
            // a localized label, then a line with the event's days-to text; any other type adds no
            // lines but still counts toward setNumber above.
            switch (eventItem.getType()) {
                case IMPORTANTDATE:
                    stack.addLine(Html.fromHtml("<b>" + eventItem.getImpDate().getName() + "</b> "));
                    stack.addLine(Html.fromHtml(eventItem.getDaysToAsString()));
                    break;
                case BIRTHDAY:
                    stack.addLine(Html.fromHtml("<b>" + eventItem.getContact().getName() + "</b> (" + App.getContext().getResources().getString(R.string.birthday) + ") "));
                    stack.addLine(Html.fromHtml(eventItem.getDaysToAsString()));
                    break;
                case NAMEDAY:
                    stack.addLine(Html.fromHtml("<b>" + eventItem.getContact().getName() + "</b> (" + App.getContext().getResources().getString(R.string.nameday) + ")"));
                    stack.addLine(Html.fromHtml(eventItem.getDaysToAsString()));
                    break;
                default:
                    break;
            }

        }


        builder.setStyle(stack);

        builder.setAutoCancel(true);

        builder.setLights(Color.BLUE, 500, 500);

        // This second call replaces the 500 ms values set just before, so the builder holds 3000
        // ms on and 3000 ms off.
        builder.setLights(Color.BLUE, 3000, 3000);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);

        Intent resultIntent = new Intent(App.getContext(), ReminderAlertActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        resultIntent.putExtra(ReminderAlertActivity.EXTRA_INPUT_DATE, DateAndTimeUtils.getDateStringFromCalendar(cal));
        resultIntent.putExtra(ReminderAlertActivity.EXTRA_PLAY_SOUND_FLAG, false);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(App.getContext());

        stackBuilder.addNextIntent(resultIntent);

        // Masking with 0xfffffff keeps the low 28 bits of the clock, giving a request code from 0
        // to 268435455 that is never negative.
        int requestID = (int) (System.currentTimeMillis() & 0xfffffff);

        // FLAG_UPDATE_CURRENT makes a matching pending intent take this intent's extras;
        // FLAG_IMMUTABLE stops the receiving app from altering it.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(App.getContext(), requestID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setContentIntent(resultPendingIntent);

        // Get an instance of the NotificationManager service
        notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification the app is showing first, so only this latest reminder stays
        // visible.
        notificationManager.cancelAll();
        notificationID = createNotificationID();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(APP_NOTIFICATIONS_CHANNEL_ID);
        }

        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        notificationManager.notify(notificationID, builder.build());
    }

    /**
     * Formats day of month, hour, minute and second as eight digits and parses them as an int: on
     * the 7th at 09:05:03 this gives "07090503", which is 7090503. The largest value, 31235959,
     * fits in an int. Two calls in the same second get the same ID, so the later post replaces the
     * earlier one.
     */
    private static int createNotificationID() {
        Date now = new Date();
        return Integer.parseInt(new SimpleDateFormat("ddHHmmss", Locale.US).format(now));
    }
    
}
