/*
 * Drives a home-screen widget with three tabs (birthdays, name days, important dates), whose list
 * rows are supplied through WidgetBigService. Every broadcast passes through onReceive. It applies
 * the interface language, acts on a tab-button, refresh or click action, and then always ends in
 * refreshData. refreshData rebuilds the views of every placed instance, highlights the button of
 * the tab held in the static mSelectedBtn, wires each button back to this provider as a broadcast,
 * and tells the list to reload. The list factory reads the same static field, so the tab must be
 * set before refreshData runs.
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
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Locale;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.helpers.DataManager;
import lv.welritor.jubilar.helpers.LocaleManager;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.ui.activities.MainActivity;
import lv.welritor.jubilar.utils.Constants;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetBig extends AppWidgetProvider {

    /**
     * Tab shown by every instance: 2 is name days, 3 is important dates, and 1 or any other value
     * is birthdays. WidgetBigViewsFactory reads it too. As a static field it lives only in memory,
     * so a new process starts on tab 1 again.
     */
    public static int mSelectedBtn = 1;
    public static final String ACTION_WIDGET_CLICKED = "ACTION_WIDGET_CLICKED";
    public static final String ACTION_WIDGET_REFRESH = "ACTION_WIDGET_REFRESH";
    public static final String ACTION_WIDGET_BTN1 = "BTN_BIRTHDAYS";
    public static final String ACTION_WIDGET_BTN2 = "BTN_NAMEDAYS";
    public static final String ACTION_WIDGET_BTN3 = "BTN_EVENTS";

    /**
     * Does nothing here. The redraw for every broadcast, update broadcasts included, comes from
     * the refreshData call at the end of onReceive.
     */
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    }

    @Override
    public void onDisabled(Context context) {
        // called when ALL widgets disabled
        super.onDisabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        // The stored language code ("EN" when unset) is lowercased and made the default locale
        // before refreshLocale, so the strings read later in refreshData use that language.
        String lang = PrefManager.getInstance().getPreferenceByName(PrefManager.INTERFACE_LANG, "EN");

        Locale locale = new Locale(lang.toLowerCase());
        Locale.setDefault(locale);
        LocaleManager.refreshLocale(context);

        if (intent.getAction() != null) {
            // A tap on the content area or on a list row opens MainActivity on the event type of
            // the current tab.
            if (intent.getAction().equals(ACTION_WIDGET_CLICKED)) {
                Intent i = new Intent(context, MainActivity.class);
                Bundle extras = new Bundle();

                // Tab 2 maps to NAMEDAY, tab 3 to IMPORTANTDATE, and anything else to BIRTHDAY.
                // For example, after BTN_NAMEDAYS the activity receives NAMEDAY's value.
                switch (mSelectedBtn) {
                    case 2:
                        extras.putInt("EXTRA_EVENT_TYPE_ID", Constants.CALENDAREVENTTYPE.NAMEDAY.getValue());
                        break;
                    case 3:
                        extras.putInt("EXTRA_EVENT_TYPE_ID", Constants.CALENDAREVENTTYPE.IMPORTANTDATE.getValue());
                        break;
                    default:
                        extras.putInt("EXTRA_EVENT_TYPE_ID", Constants.CALENDAREVENTTYPE.BIRTHDAY.getValue());
                        break;
                }

                i.putExtras(extras);
                // A broadcast receiver has no activity task of its own, so starting an activity
                // from it needs FLAG_ACTIVITY_NEW_TASK.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } else if (intent.getAction().equals(ACTION_WIDGET_REFRESH)) {
                // Refresh sets the DataManager widget contacts list to null and shows a toast. The
                // list reload itself comes from refreshData below.
                DataManager.getInstance().setWidgetFullContactsList(null);
                Toast.makeText(context, App.getContext().getResources().getString(R.string.widget_refreshed), Toast.LENGTH_LONG).show();
            }
        }

        // A tab button only changes the stored tab, and the redraw below shows it. For example,
        // BTN_EVENTS sets 3, and refreshData then shows the important-dates title, highlights the
        // third button and makes the list reload for tab 3.
        if (intent.getAction().equals(ACTION_WIDGET_BTN1)) {
            mSelectedBtn = 1;
        } else if (intent.getAction().equals(ACTION_WIDGET_BTN2)) {
            mSelectedBtn = 2;
        } else if (intent.getAction().equals(ACTION_WIDGET_BTN3)) {
            mSelectedBtn = 3;
        }

        refreshData(context);
    }

    private void refreshData(Context context) {
        int flag = 0;

        // From Android 12 (API 31) a PendingIntent must declare its mutability, so FLAG_MUTABLE is
        // used there and no flag on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flag = PendingIntent.FLAG_MUTABLE;

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Finds all placed instances of this provider class. With none placed, nothing is pushed.
        ComponentName thisWidget = new ComponentName(context.getPackageName(), getClass().getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        if (appWidgetIds.length > 0) {
            for (int widgetId : appWidgetIds) {
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_big);

                rv.setTextViewText(R.id.wbig_tab_title, " ");

                // The views are built fresh from the layout each time, so each branch sets the
                // title and all three button images: the active tab gets its "up" image and the
                // other two their plain one.
                switch (mSelectedBtn) {
                    case 2:
                        rv.setTextViewText(R.id.wbig_tab_title, context.getResources().getString(R.string.nearestnamedays));
                        rv.setImageViewResource(R.id.wbig_btn2img, R.drawable.wbtn2up);
                        rv.setImageViewResource(R.id.wbig_btn3img, R.drawable.wbtn3);
                        rv.setImageViewResource(R.id.wbig_btn1img, R.drawable.wbtn1);
                        break;
                    case 3:
                        rv.setTextViewText(R.id.wbig_tab_title, context.getResources().getString(R.string.nearestimpdates));
                        rv.setImageViewResource(R.id.wbig_btn3img, R.drawable.wbtn3up);
                        rv.setImageViewResource(R.id.wbig_btn2img, R.drawable.wbtn2);
                        rv.setImageViewResource(R.id.wbig_btn1img, R.drawable.wbtn1);
                        break;
                    default:
                        rv.setTextViewText(R.id.wbig_tab_title, context.getResources().getString(R.string.nearestbirthdays));
                        rv.setImageViewResource(R.id.wbig_btn1img, R.drawable.wbtn1up);
                        rv.setImageViewResource(R.id.wbig_btn2img, R.drawable.wbtn2);
                        rv.setImageViewResource(R.id.wbig_btn3img, R.drawable.wbtn3);
                        break;
                }

                Intent adapter = new Intent(context, WidgetBigService.class);
                adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // Intent matching ignores extras, so the intent's own URI, which carries the
                // widget id, is set as data to keep each widget id's adapter intent distinct.
                adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
                rv.setRemoteAdapter(widgetId, R.id.wbig_listview, adapter);

                Intent intentUpdate = new Intent(context, WidgetBig.class);
                intentUpdate.setAction(WidgetBig.ACTION_WIDGET_REFRESH);
                // Every pending intent here uses request code 0 and they differ by action. Each
                // one broadcasts back to this provider's onReceive.
                PendingIntent pendingUpdate = PendingIntent.getBroadcast(context, 0, intentUpdate, flag);
                rv.setOnClickPendingIntent(R.id.wbig_refresh, pendingUpdate);

                Intent mainIntent = new Intent(context, WidgetBig.class);
                mainIntent.setAction(WidgetBig.ACTION_WIDGET_CLICKED);
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, mainIntent, flag);
                rv.setOnClickPendingIntent(R.id.wbig_content, pi);

                Intent intent = new Intent(context, WidgetBig.class);
                intent.setAction(WidgetBig.ACTION_WIDGET_CLICKED);
                // Because data is set, this template is a separate PendingIntent from the
                // content-area one above, despite the same action and request code. Rows merge
                // their fill-in intents into it, so it must stay mutable on Android 12 and above.
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
                rv.setPendingIntentTemplate(R.id.wbig_listview, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE)
                        : PendingIntent.getBroadcast(context, 0, intent, 0));

                Intent intentBtn1 = new Intent(context, WidgetBig.class);
                intentBtn1.setAction(WidgetBig.ACTION_WIDGET_BTN1);
                PendingIntent piBtn1 = PendingIntent.getBroadcast(context, 0, intentBtn1, flag);
                rv.setOnClickPendingIntent(R.id.wbig_btn1, piBtn1);

                Intent intentBtn2 = new Intent(context, WidgetBig.class);
                intentBtn2.setAction(WidgetBig.ACTION_WIDGET_BTN2);
                PendingIntent piBtn2 = PendingIntent.getBroadcast(context, 0, intentBtn2, flag);
                rv.setOnClickPendingIntent(R.id.wbig_btn2, piBtn2);

                Intent intentBtn3 = new Intent(context, WidgetBig.class);
                intentBtn3.setAction(WidgetBig.ACTION_WIDGET_BTN3);
                PendingIntent piBtn3 = PendingIntent.getBroadcast(context, 0, intentBtn3, flag);
                rv.setOnClickPendingIntent(R.id.wbig_btn3, piBtn3);

                // Each widget id gets its own views, with its own list adapter.
                appWidgetManager.updateAppWidget(widgetId, rv);
                // Makes the host call onDataSetChanged on the list factory, which reloads its
                // items for the tab now in mSelectedBtn.
                appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.wbig_listview);
            }
        }
    }
}
