/*
 * Drives the today widget, which shows today's name days together with the current weekday, month
 * and day number. Both onUpdate and every received broadcast end in refreshData, which reads
 * today's name days from the database, builds one RemoteViews, and pushes it to every instance of
 * this provider. Clicks come back as broadcasts to this same class: the refresh action shows a
 * toast, and the click action opens MainActivity. The locale is refreshed on each receive before
 * the views are rebuilt.
 */
package lv.welritor.jubilar.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;
import android.widget.Toast;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.helpers.LocaleManager;
import lv.welritor.jubilar.model.CustomCalendarDate;
import lv.welritor.jubilar.model.NameDay;
import lv.welritor.jubilar.ui.activities.MainActivity;
import lv.welritor.jubilar.utils.DateAndTimeUtils;
import lv.welritor.jubilar.utils.MediaUtils;

public class WidgetToday extends AppWidgetProvider {

    /**
     * Action of the broadcast sent by the refresh button; on receipt a toast is shown and the
     * views are rebuilt.
     */
    public static String ACTION_WIDGET_REFRESH = "ACTION_WIDGET_REFRESH";
    /**
     * Action of the broadcast sent by a tap on the main layout; on receipt MainActivity is
     * started.
     */
    public static String ACTION_WIDGET_CLICKED= "ACTION_WIDGET_CLICKED";

    /**
     * Overwritten on each refreshData call with the database's name days for today.
     */
    private NameDay todaysNameDay;

    public WidgetToday() {
        super();
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        refreshData(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches the standard widget broadcasts, such as update, to the
        // matching callbacks before the custom actions are checked.
        super.onReceive(context, intent);

        LocaleManager.refreshLocale(context);

        if (intent.getAction() != null) {
            if (intent.getAction().equals(ACTION_WIDGET_REFRESH)) {
                Toast.makeText(context, App.getContext().getResources().getString(R.string.widget_refreshed), Toast.LENGTH_LONG).show();
            }
            else if (intent.getAction().equals(ACTION_WIDGET_CLICKED)) {
                Intent mainActivityIntent = new Intent(context, MainActivity.class);
                // A broadcast receiver has no activity task of its own, so starting an activity
                // from it needs FLAG_ACTIVITY_NEW_TASK.
                mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainActivityIntent);
            }
        }
        // Runs for every broadcast, including ones with no action, so each received intent also
        // redraws the widget.
        refreshData(context);
    }

    private void refreshData(Context context) {
        int pendingIntentFlag = 0;
        // From Android 12 (S) on, a PendingIntent must declare whether it is mutable; before that
        // the flag stays 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlag = PendingIntent.FLAG_IMMUTABLE;
        }

        todaysNameDay = DBMS.getInstance(context).fetchTodaysNameDays();
        CustomCalendarDate eventParts = DateAndTimeUtils.getCurrentCalendarParts(null);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Collects the ids of every placed instance of this provider, so all of them receive the
        // same views below.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), getClass().getName()));
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_today);

        try {
            // The background resource is applied by reflection-style setInt; a failure is only
            // logged and the layout keeps its default background.
            remoteView.setInt(R.id.wt_main_layout_top, "setBackgroundResource", MediaUtils.getWidgetBackground());
        } catch(Exception e) {
            e.printStackTrace();
        }

        Intent widgetBigIntent = new Intent(context, WidgetBig.class);
        PendingIntent widgetBigPendingIntent = PendingIntent.getBroadcast(context, 0, widgetBigIntent, pendingIntentFlag);

        Intent intentRefresh = new Intent(context, WidgetToday.class);
        intentRefresh.setAction(ACTION_WIDGET_REFRESH);
        // The refresh and click intents share request code 0 but have different actions, so they
        // stay distinct PendingIntents.
        final PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 0, intentRefresh, pendingIntentFlag);

        Intent clickIntent = new Intent(context, WidgetToday.class);
        clickIntent.setAction(ACTION_WIDGET_CLICKED);
        final PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, pendingIntentFlag);

        remoteView.setOnClickPendingIntent(R.id.wbl_refresh, refreshPendingIntent);
        remoteView.setOnClickPendingIntent(R.id.wt_main_layout, clickPendingIntent);

        remoteView.setTextViewText(R.id.wt_names, todaysNameDay.getNames());
        remoteView.setTextViewText(R.id.wt_additional_names, todaysNameDay.getAdditionalNames());
        remoteView.setTextViewText(R.id.wt_weekday, eventParts.getWeekName());
        remoteView.setTextViewText(R.id.wt_month, eventParts.getMonthName());
        remoteView.setTextViewText(R.id.wt_day_nr, eventParts.getDayAsString());

        // Replaces the whole view of each instance in one call, including the click handlers set
        // above.
        appWidgetManager.updateAppWidget(allWidgetIds, remoteView);
    }
}
