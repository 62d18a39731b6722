/*
 * Supplies the rows of the important dates widget list from DBMS.fetchNearestImportantDates. The
 * list is loaded in the constructor and again in onDataSetChanged, which runs after WidgetEvents
 * notifies the list. getViewAt draws one ImportantDate per row and attaches a fill-in intent with
 * its id and the important date type. The host merges that intent into WidgetEvents' click
 * template, so a tap reaches WidgetEvents.onReceive.
 */
package lv.welritor.jubilar.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.model.CustomCalendarDate;
import lv.welritor.jubilar.model.ImportantDate;
import lv.welritor.jubilar.utils.Constants;
import lv.welritor.jubilar.utils.DateAndTimeUtils;
import lv.welritor.jubilar.utils.MediaUtils;

public class WidgetEventsViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context mCtx;
    private List<ImportantDate> impDatesList = new ArrayList<>();

    public WidgetEventsViewsFactory(Context context, Intent intent) {
        mCtx = context;

        loadData();
    }

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        return impDatesList.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(mCtx.getPackageName(), R.layout.widget_events_list_row);
        try {
            ImportantDate item = impDatesList.get(position);
            // The parsed date supplies the weekday and the short month name used below.
            CustomCalendarDate dateParts = DateAndTimeUtils.getDateParts(DateAndTimeUtils.getCalendarDateFromString(item.getEventDate()));

            row.setTextViewText(R.id.welr_name, item.getName());
            // A date more than 30 days away shows only the days text; at 30 or fewer the weekday
            // is appended, e.g. 12 days gives the days text followed by the weekday in
            // parentheses.
            if (item.getDaysToEvent() > 30) {
                row.setTextViewText(R.id.welr_days_to, DateAndTimeUtils.getDaysToEventAsString(item.getEventDate(), mCtx));
            } else {
                row.setTextViewText(R.id.welr_days_to, DateAndTimeUtils.getDaysToEventAsString(item.getEventDate(), mCtx) + " (" + dateParts.getWeekName() + ")");
            }
            // The separator appears only when a description exists: an empty description gives
            // just the calendar, while a description and calendar give the description, a dash,
            // then the calendar.
            row.setTextViewText(R.id.welr_descr, item.getDescr() + ((item.getDescr().length() > 0) ? " - " : "") + item.getCalendar() + "");
            row.setTextViewText(R.id.welr_month, dateParts.getMonthNameShort());
            row.setTextViewText(R.id.welr_day_nr, item.getFday());

            if (item.isFlagFlown()) {
                row.setImageViewResource(R.id.welr_flag, item.getFlagIconDrawable());
            } else {
                // Resource 0 leaves the flag slot without an image.
                row.setImageViewResource(R.id.welr_flag, 0);
            }

            // Only an event 0 days away gets the today color.
            if (item.getDaysToEvent() == 0) {
                row.setTextColor(R.id.welr_days_to, mCtx.getResources().getColor(R.color.widgettodayevent));
            } else {
                row.setTextColor(R.id.welr_days_to, mCtx.getResources().getColor(R.color.widgetborder));
            }

            row.setBitmap(R.id.welr_picture, "setImageBitmap", MediaUtils.getRoundedCornerBitmapForWidget(item.getMainImage()));

            final Intent intent = new Intent();
            intent.setAction(WidgetEvents.ACTION_WIDGET_CLICKED);
            Bundle extras = new Bundle();
            extras.putLong("EXTRA_EVENT_ID", item.getId());
            extras.putInt("EXTRA_EVENT_TYPE_ID", Constants.CALENDAREVENTTYPE.IMPORTANTDATE.getValue());
            intent.putExtras(extras);
            // The text area and the photo get the same fill-in intent, so both taps send the same
            // id.
            row.setOnClickFillInIntent(R.id.welr_content_layout, intent);
            row.setOnClickFillInIntent(R.id.welr_picture, intent);

        } catch (Exception e) {
            // A failure is only printed; the partly filled row is still returned.
            e.printStackTrace();
        }
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions and not stable across reloads.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onDataSetChanged() {
        loadData();
    }

    private void loadData() {
        // Replaces the whole list; there is no cache here, so each notify reads the database
        // again.
        impDatesList = DBMS.getInstance(mCtx).fetchNearestImportantDates();
    }

}
