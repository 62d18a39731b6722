/*
 * Drives the important dates home-screen widget. Each update or broadcast rebuilds the RemoteViews
 * of every placed instance in refreshData. That method binds each list to WidgetEventsService,
 * whose factory loads and draws the rows, and wires the refresh button, list rows, header area and
 * empty view to broadcasts back to this class. A click broadcast opens MainActivity with the event
 * type set to important date. A refresh broadcast shows a toast, and both paths end in
 * refreshData.
 */
package lv.welritor.jubilar.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.helpers.LocaleManager;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.ImportantDate;
import lv.welritor.jubilar.ui.activities.MainActivity;
import lv.welritor.jubilar.utils.Constants;
import lv.welritor.jubilar.utils.MediaUtils;

public class WidgetEvents extends AppWidgetProvider {

    public static String ACTION_WIDGET_REFRESH = "ACTION_WIDGET_REFRESH";
    /**
     * Row fill-in intents from WidgetEventsViewsFactory use this action, so row taps arrive in
     * onReceive with their extras.
     */
    public static final String ACTION_WIDGET_CLICKED = "ACTION_WIDGET_CLICKED";

    public WidgetEvents() {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The given ids are ignored because refreshData looks up every instance of this provider
        // itself.
        refreshData(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches standard widget broadcasts, so an update broadcast runs
        // onUpdate and then refreshData again at the end of this method.
        super.onReceive(context, intent);

        // Runs before any string resource is read here or in refreshData.
        LocaleManager.refreshLocale(context);

        if (intent.getAction() != null) {
            if (intent.getAction().equals(ACTION_WIDGET_CLICKED)) {
                Intent launchIntent = new Intent(context, MainActivity.class);
                // A row tap carries the fill-in extras with the event id; header and empty-view
                // taps carry none, so a new bundle is made. Either way the type is set to
                // important date.
                if (intent.getExtras() != null) {
                    Bundle extras = intent.getExtras();
                    extras.putInt("EXTRA_EVENT_TYPE_ID", Constants.CALENDAREVENTTYPE.IMPORTANTDATE.getValue());
                    launchIntent.putExtras(extras);
                } else {
                    Bundle extras = new Bundle();
                    extras.putInt("EXTRA_EVENT_TYPE_ID", Constants.CALENDAREVENTTYPE.IMPORTANTDATE.getValue());
                    launchIntent.putExtras(extras);
                }
                // Required because the activity is started from a receiver context rather than
                // from an activity.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            } else if (intent.getAction().equals(ACTION_WIDGET_REFRESH)) {
                // A refresh tap only shows the toast here; the reload itself is the refreshData
                // call below, which also runs for clicks and for any other action.
                Toast.makeText(context, App.getContext().getResources().getString(R.string.widget_refreshed), Toast.LENGTH_LONG).show();
            }
        }
        refreshData(context);
    }

    private void refreshData(Context context) {

        // From API level S on, every PendingIntent must state its mutability, so FLAG_MUTABLE is
        // used there and 0 before.
        int flag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_MUTABLE;
        }

        // Used only to toggle the empty view; the rows are loaded separately by
        // WidgetEventsViewsFactory through the same DBMS call.
        List<ImportantDate> impDatesList = DBMS.getInstance(context).fetchNearestImportantDates();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());

        int[] ids = appWidgetManager.getAppWidgetIds(thisWidget);

        if (ids.length > 0) {
            for (int appWidgetId : ids) {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_events);

                // Background or header failures are only printed, so the list and click wiring
                // below are still set up.
                try {
                    views.setInt(R.id.we_main_layout, "setBackgroundResource", MediaUtils.getWidgetBackground());
                    if (PrefManager.getInstance().getBooleanPreferenceByName(PrefManager.HIDE_WIDGETS_HEADERS, false)) {
                        views.setViewVisibility(R.id.top_control_bar, View.GONE);
                    } else {
                        views.setViewVisibility(R.id.top_control_bar, View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (impDatesList.size() <= 0) {
                    views.setViewVisibility(R.id.we_empty_view, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.we_empty_view, View.GONE);
                }

                views.setTextViewText(R.id.we_title, context.getResources().getString(R.string.nearestimpdates));

                Intent adapter = new Intent(context, WidgetEventsService.class);
                adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                // Intent matching ignores extras, so this data URI, built from the intent itself,
                // makes each widget id's adapter intent distinct and gives each instance its own
                // factory.
                adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));

                views.setRemoteAdapter(appWidgetId, R.id.we_listview, adapter);

                Intent refrIntent = new Intent(context, WidgetEvents.class);
                refrIntent.setAction(ACTION_WIDGET_REFRESH);
                // The refresh intent differs by action from the click intents, so request code 0
                // still yields a separate PendingIntent.
                PendingIntent refrPendingIntent = PendingIntent.getBroadcast(context, 0, refrIntent, flag);
                views.setOnClickPendingIntent(R.id.we_refresh, refrPendingIntent);

                Intent clickIntent = new Intent(context, WidgetEvents.class);
                clickIntent.setAction(ACTION_WIDGET_CLICKED);
                // The data URI keeps this template apart from contentIntent and emptyIntent, which
                // share its action and component and would otherwise resolve to the same
                // PendingIntent.
                clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));

                PendingIntent clickPI = null;
                // The template must be mutable so the host can merge each row's fill-in extras
                // into it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    clickPI = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_MUTABLE);
                } else {
                    clickPI = PendingIntent.getBroadcast(context, 0, clickIntent, 0);
                }
                views.setPendingIntentTemplate(R.id.we_listview, clickPI);

                Intent contentIntent = new Intent(context, WidgetEvents.class);
                contentIntent.setAction(ACTION_WIDGET_CLICKED);
                // contentIntent and emptyIntent are equal, so they resolve to one PendingIntent,
                // which opens the activity without an event id.
                PendingIntent contentPI = PendingIntent.getBroadcast(context, 0, contentIntent, flag);
                views.setOnClickPendingIntent(R.id.we_content, contentPI);

                Intent emptyIntent = new Intent(context, WidgetEvents.class);
                emptyIntent.setAction(ACTION_WIDGET_CLICKED);
                PendingIntent emptyPI = PendingIntent.getBroadcast(context, 0, emptyIntent, flag);
                views.setOnClickPendingIntent(R.id.we_empty_view, emptyPI);

                // Gives this id its own views, with its own adapter, and the data-changed call
                // makes its list reload.
                appWidgetManager.updateAppWidget(appWidgetId, views);
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.we_listview);

            }
        }
    }

}
