/*
 * Builds the rows of the important-dates widget list from the nearest important dates that the
 * database returns. The list is loaded once when the factory is built and again each time the host
 * calls onDataSetChanged, which it does after the provider's notifyAppWidgetViewDataChanged.
 * getCount and getViewAt then read that cached list by position. Each row carries a fill-in intent
 * with the event id and type, which the host merges into the provider's list click template, so a
 * tap on a row comes back to the provider as a broadcast.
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

/**
 * Small widget factory of list view of important dates with next important dates.
 */
public class SmallWidgetEventsViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	
	/**
	 * Application context from the service, used for the package name, resources, day-count text
	 * and database access.
	 */
	private Context mCtx=null;
	/**
	 * Cached rows, starting empty; each load replaces the whole list with what the database query
	 * returns, in the order it returns it.
	 */
	private List<ImportantDate> impDatesList = new ArrayList<ImportantDate>();

    /**
     * The intent is not read here; data is loaded at once so the first getCount already sees the
     * rows.
     */
    public SmallWidgetEventsViewsFactory(Context context, Intent intent) {
        this.mCtx=context;
    	loadData();
    }
    
    public int getCount() {
    	return impDatesList.size();
    }
    
    public RemoteViews getViewAt(int position) {
    
    	RemoteViews row = new RemoteViews(
    		mCtx.getPackageName(),
    		R.layout.small_widget_events_list_row);
    
    	// Any exception while filling a row is printed and the partly filled row is still
    	// returned, so a bad date or image leaves blank fields in that row only.
    	try {
    		ImportantDate impDate = impDatesList.get(position);
    		// Splits the stored date string into parts; the weekday and short month name below
    		// come from it.
    		CustomCalendarDate ccd = DateAndTimeUtils.getDateParts(DateAndTimeUtils.getCalendarDateFromString(impDate.getEventDate()));
    		
    		row.setTextViewText(R.id.welr_name, impDate.getName());
    		// The weekday is appended only within 30 days, e.g. 12 days gives the days text
    		// followed by the weekday in brackets, while 45 days gives the days text alone.
    		if(impDate.getDaysToEvent() > 30) {
    			row.setTextViewText(R.id.welr_days_to, DateAndTimeUtils.getDaysToEventAsString(impDate.getEventDate(), mCtx));
    		} else {
        		row.setTextViewText(R.id.welr_days_to, DateAndTimeUtils.getDaysToEventAsString(impDate.getEventDate(), mCtx) + " (" + ccd.getWeekName() + ")");
    		}
    		// The dash goes in only when the description is non-empty, so an empty description
    		// shows the calendar value alone.
    		row.setTextViewText(R.id.welr_descr, impDate.getDescr() + (impDate.getDescr().length() > 0 ? " - " : "") + impDate.getCalendar() + "");
    		row.setTextViewText(R.id.welr_month, ccd.getMonthNameShort());
    		row.setTextViewText(R.id.welr_day_nr, impDate.getFday());

    		// The flag icon is shown only for flagged dates; resource id 0 leaves the image empty.
    		if(impDate.isFlagFlown()) {
    	   		row.setImageViewResource(R.id.welr_flag, impDate.getFlagIconDrawable());
            } else {
        		row.setImageViewResource(R.id.welr_flag, 0);
            }
    		
    		// highlight events happening today
    		if(impDate.getDaysToEvent() == 0) {
    			// Zero days to the event gets the today color; every other count gets the border
    			// color.
    			row.setTextColor(R.id.welr_days_to, mCtx.getResources().getColor(R.color.widgettodayevent));
    		} else {
    			row.setTextColor(R.id.welr_days_to, mCtx.getResources().getColor(R.color.widgetborder));
    		}
    		
    		// Rounded bitmap of the main image, applied through the ImageView's setImageBitmap
    		// method, which RemoteViews calls by name.
    		row.setBitmap(R.id.welr_picture, "setImageBitmap", MediaUtils.getRoundedCornerBitmapForWidget(impDate.getMainImage()));

    		// The host merges this into the list's pending intent template, adding the event id
    		// and type that the provider's click handling passes on to the main activity.
    		Intent fillInIntent = new Intent();
            fillInIntent.setAction(SmallWidgetEvents.ACTION_WIDGET_CLICKED);

            Bundle idBundle = new Bundle();
            idBundle.putLong("EXTRA_EVENT_ID", impDate.getId());
            idBundle.putInt("EXTRA_EVENT_TYPE_ID", Constants.CALENDAREVENTTYPE.IMPORTANTDATE.getValue());
            fillInIntent.putExtras(idBundle);
            
            // The text area and the picture both open the same event.
            row.setOnClickFillInIntent(R.id.welr_content_layout, fillInIntent);
            row.setOnClickFillInIntent(R.id.welr_picture, fillInIntent);

		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return row;
    }


    
    /**
     * Null lets the host show its default loading view while rows are built.
     */
    public RemoteViews getLoadingView() {
        return null;
    }
    
    /**
     * All rows use one layout, so one view type.
     */
    public int getViewTypeCount() {
        return 1;
    }
    
    /**
     * The position serves as the id; with unstable ids declared, the host does not match rows by
     * id across reloads.
     */
    public long getItemId(int position) {
        return position;
    }
    
    public boolean hasStableIds() {
        return false;
    }

    /**
     * The host calls this after the provider's data-change notice; it refetches so the next
     * getCount and getViewAt see fresh dates.
     */
    public void onDataSetChanged() {
    	loadData();
    }
    
    @Override
    public void onDestroy() {
    }

    @Override
    public void onCreate() {
    }

	private void loadData() {
		impDatesList = DBMS.getInstance(mCtx).fetchNearestImportantDates();
	}

}
