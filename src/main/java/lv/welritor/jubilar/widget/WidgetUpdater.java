/*
 * Redraws the app's widgets on demand by calling onUpdate directly on new provider instances
 * instead of sending update broadcasts. The constructor first clears the cached widget contact
 * list in DataManager, then updates the today, birthdays, namedays and important-dates widgets in
 * that order. Each update method looks up the ids of its provider's placed widgets and passes them
 * to that provider's onUpdate. updateWidgetBig is not called from the constructor, so the big
 * widget only changes when a caller invokes it.
 */
package lv.welritor.jubilar.widget;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import lv.welritor.jubilar.helpers.DataManager;

public class WidgetUpdater extends Application {

    /**
     * Context used for every AppWidgetManager lookup and passed to each provider's onUpdate.
     */
    public Context mCtx;

    public WidgetUpdater(Context ctx) {
        super();
        mCtx = ctx;

        //data could be modified from App, so delete it to make sure that list data is fresh
            DataManager.getInstance().setWidgetFullContactsList(null);


        // These run only after the cache has been cleared above, so anything they load cannot come
        // from the old cached list.
        updateWidgetTodayEvents();
        updateWidgetBirthdays();
        updateWidgetNamedays();
        updateWidgetImportantDates();
    }

    public void updateWidgetBirthdays() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mCtx);
        int[] allWidgetIds;
        allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(mCtx, WidgetBirthdays.class));
        // The provider is created just for this call; its onUpdate gets every placed birthdays
        // widget id, or an empty array if none are placed.
        new WidgetBirthdays().onUpdate(mCtx, AppWidgetManager.getInstance(mCtx), allWidgetIds);
    }

    public void updateWidgetNamedays() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mCtx);
        int[] allWidgetIds;
        allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(mCtx, WidgetNamedays.class));
        new WidgetNamedays().onUpdate(mCtx, AppWidgetManager.getInstance(mCtx), allWidgetIds);
    }

    private void updateWidgetTodayEvents() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mCtx);
        int[] allWidgetIds;

        allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(mCtx, WidgetToday.class));
        new WidgetToday().onUpdate(mCtx, AppWidgetManager.getInstance(mCtx), allWidgetIds);
    }

    public void updateWidgetBig() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mCtx);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(mCtx, WidgetBig.class));
        new WidgetBig().onUpdate(mCtx, AppWidgetManager.getInstance(mCtx), allWidgetIds);
    }

    public void updateWidgetImportantDates() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mCtx);
        int[] allWidgetIds;

        // The important-dates widget is backed by the WidgetEvents provider class.
        allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(mCtx, WidgetEvents.class));
        new WidgetEvents().onUpdate(mCtx, AppWidgetManager.getInstance(mCtx), allWidgetIds);
    }

}
