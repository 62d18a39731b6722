/*
 * Drives the name days home-screen widget. Each update or broadcast rebuilds the RemoteViews of
 * every placed instance in refreshData. The empty view is sized from a filtered, sorted name day
 * list, and each list is bound to WidgetNamedaysService. Taps come back here as
 * ACTION_WIDGET_CLICKED and open MainActivity with the name day type. ACTION_WIDGET_REFRESH clears
 * the shared contact cache in DataManager, so the next load skips the cache and a toast confirms
 * it.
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
import lv.welritor.jubilar.helpers.DataManager;
import lv.welritor.jubilar.helpers.LocaleManager;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.ContactDto;
import lv.welritor.jubilar.ui.activities.MainActivity;
import lv.welritor.jubilar.utils.Constants;
import lv.welritor.jubilar.utils.ContactsUtils;
import lv.welritor.jubilar.utils.MediaUtils;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetNamedays extends AppWidgetProvider {

    public static final String ACTION_WIDGET_REFRESH = "ACTION_WIDGET_REFRESH";
    /**
     * These strings equal those in WidgetEvents, but every broadcast built here targets this class
     * explicitly, so the two providers do not receive each other's taps.
     */
    public static final String ACTION_WIDGET_CLICKED = "ACTION_WIDGET_CLICKED";

    public WidgetNamedays() {
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Update broadcasts reuse the cached contact list.
        refreshData(context, true);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches standard widget broadcasts, so an update broadcast runs
        // onUpdate and then refreshData again below.
        super.onReceive(context, intent);
        // Runs before any string resource is read here or in refreshData.
        LocaleManager.refreshLocale(context);

        // Starts true, so clicks and any other broadcast reuse the cached contacts; only a refresh
        // sets it to false.
        boolean cache = true;
        if (intent.getAction() != null) {
            if (intent.getAction().equals(ACTION_WIDGET_CLICKED)) {
                Intent launchIntent = new Intent(context, MainActivity.class);
                // A row tap carries the fill-in extras; header and empty-view taps carry none, so
                // a new bundle is made. Either way the type is set to name day.
                if (intent.getExtras() != null) {
                    Bundle extras = intent.getExtras();
                    extras.putInt("EXTRA_EVENT_TYPE_ID", Constants.CALENDAREVENTTYPE.NAMEDAY.getValue());
                    launchIntent.putExtras(extras);
                } else {
                    Bundle extras = new Bundle();
                    extras.putInt("EXTRA_EVENT_TYPE_ID", Constants.CALENDAREVENTTYPE.NAMEDAY.getValue());
                    launchIntent.putExtras(extras);
                }
                // Required because the activity is started from a receiver context.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
                cache = true;
            } else if (intent.getAction().equals(ACTION_WIDGET_REFRESH)) {
                // The shared widget contact list is cleared first, so the load with false below
                // reads contacts again.
                DataManager.getInstance().clearWidgetFullContactsList();
                cache = false;
            }
        }

        refreshData(context, cache);
    }

    private void refreshData(Context context, boolean cache) {

        // From API level S on, every PendingIntent must state its mutability, so FLAG_MUTABLE is
        // used there and 0 before.
        int flag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_MUTABLE;
        }

        List<ContactDto> contactDtos = ContactsUtils.fetchWidgetFullContactsList(cache);
        List<Long> hiddenEvents = DBMS.getInstance(context).getHiddenContacts();
        // Joins the full contact list, the hidden contact ids and the nearest name days into one
        // list sorted by days to name day, used here only to toggle the empty view.
        List<ContactDto> namedays =
                ContactsUtils.getNamedaysFilteredContactsList(contactDtos,
                        DBMS.getInstance(context).fetchNearestNameDays(), hiddenEvents, ContactsUtils.ContactsSorting.DAYS_TO_NAMEDAY);

        // The toast appears only for a refresh tap, after the fresh load, and uses the App context
        // rather than the receiver's.
        if (!cache) {
            Toast.makeText(App.getContext(), App.getContext().getResources().getString(R.string.widget_refreshed), Toast.LENGTH_LONG).show();
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());

        // Every placed instance of this provider is rebuilt, not just the ids passed to onUpdate.
        int[] ids = appWidgetManager.getAppWidgetIds(thisWidget);

        if (ids.length > 0) {
            for (int appWidgetId : ids) {
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_namedays);

                // Background or header failures are only printed, so the list and click wiring
                // below are still set up.
                try {
                    views.setInt(R.id.wn_main_layout, "setBackgroundResource", MediaUtils.getWidgetBackground());
                    if (PrefManager.getInstance().getBooleanPreferenceByName(PrefManager.HIDE_WIDGETS_HEADERS, false)) {
                        views.setViewVisibility(R.id.wn_top_control_bar, View.GONE);
                    } else {
                        views.setViewVisibility(R.id.wn_top_control_bar, View.VISIBLE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (namedays.size() <= 0) {
                    views.setViewVisibility(R.id.wn_empty_view, View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.wn_empty_view, View.GONE);
                }

                views.setTextViewText(R.id.wn_title, context.getResources().getString(R.string.nearest_namedays));


                Intent adapter = new Intent(context, WidgetNamedaysService.class);
                adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

                // Intent matching ignores extras, so this data URI makes each widget id's adapter
                // intent distinct and gives each instance its own factory.
                adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));

                views.setRemoteAdapter(appWidgetId, R.id.wn_listview, adapter);

                Intent refrIntent = new Intent(context, WidgetNamedays.class);
                refrIntent.setAction(ACTION_WIDGET_REFRESH);
                // The refresh intent differs by action from the click intents, so request code 0
                // still yields its own PendingIntent.
                PendingIntent refrPendingIntent = PendingIntent.getBroadcast(context, 0, refrIntent, flag);
                views.setOnClickPendingIntent(R.id.wn_refresh, refrPendingIntent);

                Intent contentIntent = new Intent(context, WidgetNamedays.class);
                contentIntent.setAction(ACTION_WIDGET_CLICKED);
                // contentIntent and emptyIntent are equal, so they resolve to one PendingIntent
                // that opens the activity without an id.
                PendingIntent contentPI = PendingIntent.getBroadcast(context, 0, contentIntent, flag);
                views.setOnClickPendingIntent(R.id.wn_content, contentPI);

                Intent clickIntent = new Intent(context, WidgetNamedays.class);
                clickIntent.setAction(ACTION_WIDGET_CLICKED);
                // The data URI keeps this template apart from contentIntent and emptyIntent, which
                // share its action and component.
                clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));

                PendingIntent clickPI = null;
                // The template must be mutable so the host can merge each row's fill-in extras
                // into it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    clickPI = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_MUTABLE);
                } else {
                    clickPI = PendingIntent.getBroadcast(context, 0, clickIntent, 0);
                }
                views.setPendingIntentTemplate(R.id.wn_listview, clickPI);

                Intent emptyIntent = new Intent(context, WidgetNamedays.class);
                emptyIntent.setAction(ACTION_WIDGET_CLICKED);
                PendingIntent emptyPI = PendingIntent.getBroadcast(context, 0, emptyIntent, flag);
                views.setOnClickPendingIntent(R.id.wn_empty_view, emptyPI);

                // Updates this id with its own views, then asks its list to reload its data.
                appWidgetManager.updateAppWidget(appWidgetId, views);
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.wn_listview);
            }
        }
    }

}
