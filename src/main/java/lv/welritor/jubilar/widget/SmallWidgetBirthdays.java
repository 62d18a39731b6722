/*
 * Home-screen widget provider that lists the nearest birthdays. onUpdate and every received
 * broadcast rebuild all instances through refreshData. The list rows themselves come from
 * SmallWidgetBirthdaysService and its factory, which is told to reload after each rebuild. Two
 * custom actions are handled. A click opens MainActivity with the birthday event type and any row
 * extras. A refresh clears DataManager's widget contact cache, rebuilds without the cache and
 * shows a toast.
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

public class SmallWidgetBirthdays extends AppWidgetProvider {
    /**
     * Used for the PendingIntents built here and also for the fill-in intents set on each row by
     * the list factory.
     */
    public static final String ACTION_WIDGET_CLICKED = "ACTION_WIDGET_CLICKED";
    public static final String ACTION_WIDGET_REFRESH = "ACTION_WIDGET_REFRESH";

    /**
     * appWidgetIds is not used; refreshData looks up every instance of this provider itself.
     */
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        refreshData(context, true);
    }

    public void onDisabled(Context context){
        super.onDisabled(context);
    }

    /**
     * super.onReceive dispatches the standard widget broadcasts. A system update therefore runs
     * onUpdate, which calls refreshData(true), and then reaches refreshData again below.
     */
    public void onReceive(Context context, Intent intent){
        super.onReceive(context, intent);
        boolean useCache = true;
        // The locale is refreshed before any string is loaded for the toast, the title or the
        // rows.
        LocaleManager.refreshLocale(context);

        if (intent.getAction() != null) {
            if (intent.getAction().equals(SmallWidgetBirthdays.ACTION_WIDGET_CLICKED)) {
                Intent mainIntent = new Intent(context, MainActivity.class);

                // A row click arrives with its fill-in extras, such as EXTRA_EVENT_ID, merged in;
                // those are kept, and the event type is set in both branches.
                if (intent.getExtras() != null) {
                    Bundle bundle = intent.getExtras();
                    bundle.putInt("EXTRA_EVENT_TYPE_ID", Constants.CALENDAREVENTTYPE.BIRTHDAY.getValue());
                    mainIntent.putExtras(bundle);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt("EXTRA_EVENT_TYPE_ID", Constants.CALENDAREVENTTYPE.BIRTHDAY.getValue());
                    mainIntent.putExtras(bundle);
                }

                // NEW_TASK is needed because the activity is started from a receiver context, not
                // from an Activity.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainIntent);
            } else if(intent.getAction().equals(SmallWidgetBirthdays.ACTION_WIDGET_REFRESH)) {
                // The cache is cleared so that the fetch in refreshData reads fresh data.
                DataManager.getInstance().clearWidgetFullContactsList();
                useCache = false;
            }
        }

        refreshData(context, useCache);
    }

    private void refreshData(Context context, boolean useCache) {
        // From API 31 a PendingIntent must state its mutability. FLAG_MUTABLE also lets the list
        // template accept fill-in extras; older versions use no flags.
        int intFlagsPendingIntent = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intFlagsPendingIntent = PendingIntent.FLAG_MUTABLE;
        }

        List<ContactDto> contactDtoList;

        // This list only decides whether the empty view shows; the rows are loaded separately by
        // the factory.
        contactDtoList = ContactsUtils.fetchNearestBirthdaysNew(ContactsUtils.fetchWidgetFullContactsList(useCache));

        if (!useCache) {
            Toast.makeText(context, context.getResources().getString(R.string.widget_refreshed), Toast.LENGTH_LONG).show();
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Collects the ids of every instance of this provider class. When there are none, the loop
        // is skipped.
        ComponentName myWidget = new ComponentName(context.getPackageName(), getClass().getName());
        int[] ids = appWidgetManager.getAppWidgetIds(myWidget);

        if (ids.length > 0) {
            for (int appWidgetId : ids) {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.small_widget_birthdays);
                try {
                    // A failure here is printed and the rest of the views are still built.
                    remoteViews.setInt(R.id.wb_main_layout, "setBackgroundResource", MediaUtils.getWidgetBackground());
                    boolean isHideHeadersActive = PrefManager.getInstance().getBooleanPreferenceByName(PrefManager.HIDE_WIDGETS_HEADERS, false);
                    if (isHideHeadersActive) {
                        remoteViews.setViewVisibility(R.id.wb_top_control_bar, View.GONE);
                    } else {
                        remoteViews.setViewVisibility(R.id.wb_top_control_bar, View.VISIBLE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (contactDtoList.size() <= 0) {
                    remoteViews.setViewVisibility(R.id.wb_empty_view, View.VISIBLE);
                } else {
                    remoteViews.setViewVisibility(R.id.wb_empty_view, View.GONE);
                }

                remoteViews.setTextViewText(R.id.wb_title, context.getResources().getString(R.string.nearestbirthdays));

                final Intent intent = new Intent(context, SmallWidgetBirthdaysService.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                // Intent.filterEquals ignores extras. Putting the intent's own URI into its data
                // makes each widget id's service intent distinct, so each instance gets its own
                // factory.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                remoteViews.setRemoteAdapter(appWidgetId, R.id.wb_listview, intent);

                Intent refreshIntent = new Intent(context, SmallWidgetBirthdays.class);
                refreshIntent.setAction(SmallWidgetBirthdays.ACTION_WIDGET_REFRESH);
                // The request code and action are the same for every id, so all instances share
                // one matching PendingIntent.
                PendingIntent refreshPending = PendingIntent.getBroadcast(context, 0, refreshIntent, intFlagsPendingIntent);
                remoteViews.setOnClickPendingIntent(R.id.wb_refresh, refreshPending);

                // Clicks on the content area and on the empty view send ACTION_WIDGET_CLICKED with
                // no extras, so onReceive adds only the event type.
                Intent contentIntent = new Intent(context, SmallWidgetBirthdays.class);
                contentIntent.setAction(SmallWidgetBirthdays.ACTION_WIDGET_CLICKED);
                PendingIntent contentPending = PendingIntent.getBroadcast(context, 0, contentIntent, intFlagsPendingIntent);
                remoteViews.setOnClickPendingIntent(R.id.wb_content, contentPending);

                Intent clickIntent = new Intent(context, SmallWidgetBirthdays.class);
                clickIntent.setAction(SmallWidgetBirthdays.ACTION_WIDGET_CLICKED);
                // The data URI gives the template intent a distinct identity from the
                // contentIntent and emptyIntent, which have the same action.
                clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
                PendingIntent clickPIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    clickPIntent = PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_MUTABLE);
                } else {
                    // Before API 31, no flag keeps any earlier PendingIntent that matches this one,
                    // so another widget's list template stays valid.
                    clickPIntent = PendingIntent.getBroadcast(context, 0, clickIntent, 0);
                }

                // Each row's fill-in intent is merged into this template when the row is tapped.
                remoteViews.setPendingIntentTemplate(R.id.wb_listview, clickPIntent);

                Intent emptyIntent = new Intent(context, SmallWidgetBirthdays.class);
                emptyIntent.setAction(SmallWidgetBirthdays.ACTION_WIDGET_CLICKED);
                PendingIntent emptyPending = PendingIntent.getBroadcast(context, 0, emptyIntent, intFlagsPendingIntent);
                remoteViews.setOnClickPendingIntent(R.id.wb_empty_view, emptyPending);

                // Each id receives its own views. Its list is then told to reload through
                // onDataSetChanged.
                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.wb_listview);
           }
        }
    }
}
