/*
 * Drives a single-list home-screen widget of nearest birthdays, whose rows come through
 * WidgetBirthdaysService. Both onUpdate and onReceive lead to refreshData. onReceive first
 * refreshes the locale and then handles two actions. A click opens MainActivity on the birthday
 * type, and a refresh clears the DataManager list and makes refreshData fetch without the cache.
 * refreshData computes the nearest birthdays once, uses them only to decide whether the empty view
 * shows, then rebuilds and pushes the views of every placed instance and makes each list reload.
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

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.helpers.DataManager;
import lv.welritor.jubilar.helpers.LocaleManager;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.ContactDto;
import lv.welritor.jubilar.ui.activities.MainActivity;
import lv.welritor.jubilar.utils.Constants;
import lv.welritor.jubilar.utils.ContactsUtils;
import lv.welritor.jubilar.utils.MediaUtils;

public class WidgetBirthdays extends AppWidgetProvider {

    public static final String ACTION_WIDGET_CLICKED = "ACTION_WIDGET_CLICKED";
    public static final String ACTION_WIDGET_REFRESH = "ACTION_WIDGET_REFRESH";

    /**
     * Runs from super.onReceive on an update broadcast, so such a broadcast draws the widget here
     * and again at the end of onReceive.
     */
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        refreshData(context, true);
    }

    @Override
    public void onDisabled(Context context) {
        // called when ALL widgets disabled
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // Applied before any strings are read for the views or the toast.
        LocaleManager.refreshLocale(context);

        // Only the refresh action turns the cache off; every other broadcast redraws from cached
        // data.
        boolean useCachedData = true;

        if (intent.getAction() != null) {
            if (intent.getAction().equals(ACTION_WIDGET_CLICKED)) {
                Intent i = new Intent(context, MainActivity.class);

                // Incoming extras are passed on with the birthday event type added. Without
                // extras, a new bundle carries just the type.
                if (intent.getExtras() != null) {
                    Bundle extras = intent.getExtras();
                    extras.putInt("EXTRA_EVENT_TYPE_ID", Constants.CALENDAREVENTTYPE.BIRTHDAY.getValue());
                    i.putExtras(extras);
                } else {
                    Bundle extras = new Bundle();
                    extras.putInt("EXTRA_EVENT_TYPE_ID", Constants.CALENDAREVENTTYPE.BIRTHDAY.getValue());
                    i.putExtras(extras);
                }

                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } else if (intent.getAction().equals(ACTION_WIDGET_REFRESH)) {
                // The cache is cleared and the fetch in refreshData is told not to use it.
                DataManager.getInstance().clearWidgetFullContactsList();
                useCachedData = false;
            }
        }

        refreshData(context, useCachedData);
    }

    private void refreshData(Context context, boolean isUseCache) {
        int flag = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flag = PendingIntent.FLAG_MUTABLE;

        // Fetched once per call and shared by all instances. The nearest list is derived from the
        // full one.
        List<ContactDto> allContactsList = ContactsUtils.fetchWidgetFullContactsList(isUseCache);
        List<ContactDto> nearestContactsList = ContactsUtils.fetchNearestBirthdaysNew(allContactsList);

        // The toast appears only on an uncached run, which happens only after the refresh button.
        if (!isUseCache) {
            Toast.makeText(context, context.getResources().getString(R.string.widget_refreshed), Toast.LENGTH_LONG).show();
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        if (appWidgetIds.length > 0) {
            for (int j = 0; j < appWidgetIds.length; j++) {
                int widgetId = appWidgetIds[j];

                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_birthdays);

                // Background and header settings are wrapped, so a failure there is printed and
                // the widget is still updated with the layout defaults.
                try {
                    rv.setInt(R.id.wb_main_layout, "setBackgroundResource", MediaUtils.getWidgetBackground());

                    if (PrefManager.getInstance().getBooleanPreferenceByName(PrefManager.HIDE_WIDGETS_HEADERS, false)) {
                        rv.setViewVisibility(R.id.wb_top_control_bar, View.GONE);
                    } else {
                        rv.setViewVisibility(R.id.wb_top_control_bar, View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // An empty nearest list shows the empty view; any entries hide it.
                if (nearestContactsList.size() <= 0) {
                    rv.setViewVisibility(R.id.wb_empty_view, View.VISIBLE);
                } else {
                    rv.setViewVisibility(R.id.wb_empty_view, View.GONE);
                }

                rv.setTextViewText(R.id.wb_title, context.getResources().getString(R.string.nearestbirthdays));

                Intent adapter = new Intent(context, WidgetBirthdaysService.class);
                adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // Intent matching ignores extras, so the URI holding the widget id is set as data
                // to keep each widget id's adapter intent distinct.
                adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
                rv.setRemoteAdapter(widgetId, R.id.wb_listview, adapter);

                // Refresh
                Intent intentUpdate = new Intent(context, WidgetBirthdays.class);
                intentUpdate.setAction(WidgetBirthdays.ACTION_WIDGET_REFRESH);
                PendingIntent pendingUpdate = PendingIntent.getBroadcast(context, 0, intentUpdate, flag);
                rv.setOnClickPendingIntent(R.id.wb_refresh, pendingUpdate);

                Intent mainIntent = new Intent(context, WidgetBirthdays.class);
                mainIntent.setAction(WidgetBirthdays.ACTION_WIDGET_CLICKED);
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, mainIntent, flag);
                rv.setOnClickPendingIntent(R.id.wb_content, pi);

                Intent intent = new Intent(context, WidgetBirthdays.class);
                intent.setAction(WidgetBirthdays.ACTION_WIDGET_CLICKED);
                // Setting data makes this template separate from the content-area intent above. It
                // must stay mutable on Android 12 and above for row fill-ins to merge into it.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                rv.setPendingIntentTemplate(R.id.wb_listview, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE)
                        : PendingIntent.getBroadcast(context, 0, intent, 0));

                // Empty view button
                Intent emptyIntent = new Intent(context, WidgetBirthdays.class);
                emptyIntent.setAction(WidgetBirthdays.ACTION_WIDGET_CLICKED);
                // This intent has the same action and request code as the content-area intent and
                // no data, so it resolves to the same PendingIntent and also opens the app.
                PendingIntent emptyPi = PendingIntent.getBroadcast(context, 0, emptyIntent, flag);
                rv.setOnClickPendingIntent(R.id.wb_empty_view, emptyPi);

                // Each widget id gets its own views, with its own list adapter.
                appWidgetManager.updateAppWidget(widgetId, rv);
                // Makes the host call its list factory's onDataSetChanged so the rows reload.
                appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.wb_listview);
            }
        }
    }
}
