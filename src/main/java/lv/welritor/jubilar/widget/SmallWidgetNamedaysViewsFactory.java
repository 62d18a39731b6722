/*
 * Builds the rows of the namedays widget list from contacts with an upcoming nameday. The list is
 * filtered and sorted once when the factory is built and again whenever the host calls
 * onDataSetChanged after the provider's data-change notice. getCount and getViewAt read that
 * cached list by position. Each row shows the contact's name, days to the nameday, all names of
 * that day, the date parts and the photo. It also carries a fill-in intent with the contact id and
 * nameday type, which the provider's click template turns into a broadcast.
 */
package lv.welritor.jubilar.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.model.ContactDto;
import lv.welritor.jubilar.model.CustomCalendarDate;
import lv.welritor.jubilar.utils.Constants;
import lv.welritor.jubilar.utils.ContactsUtils;
import lv.welritor.jubilar.utils.DateAndTimeUtils;

/**
 * Small widget factory of list view of namedays with next namedays.
 */
public class SmallWidgetNamedaysViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	
	/**
	 * Application context from the service, used for the package name, resources and day-count
	 * text; the database calls below use App.getContext() instead.
	 */
	private Context mCtx=null;
	/**
	 * Cached contacts, starting empty and replaced whole on each load.
	 */
	private List<ContactDto> contactsList = new ArrayList<ContactDto>();

    /**
     * The intent is not read; data loads at once so the first getCount already has rows.
     */
    public SmallWidgetNamedaysViewsFactory(Context context, Intent intent) {
        this.mCtx=context;
    	loadData();
    }
    
    public int getCount() {
    	return contactsList.size();
    }
    
    public RemoteViews getViewAt(int position) {
    
    	RemoteViews row = new RemoteViews(
    		mCtx.getPackageName(),
    		R.layout.small_widget_namedays_list_row);
    
    	// An exception while filling a row is printed and the partly filled row is returned
    	// anyway.
    	try {
    		ContactDto contact = contactsList.get(position);
    		// Date parts of the nameday supply the weekday, day number and short month name below.
    		CustomCalendarDate ccd = DateAndTimeUtils.getDateParts(DateAndTimeUtils.getCalendarDateFromString(contact.getNameday().getEventDateAsString()));
    		
    		row.setTextViewText(R.id.wnlr_name, contact.getName());
    		// The weekday is appended only within 10 days, e.g. 7 days gives the days text plus
    		// the weekday in brackets, while 11 days gives the days text alone.
    		if(contact.getDaysToNameday() > 10) {
    			row.setTextViewText(R.id.wnlr_days_to, DateAndTimeUtils.getDaysToEventAsString(contact.getNameday().getEventDateAsString(), mCtx));
    		} else {
        		row.setTextViewText(R.id.wnlr_days_to, DateAndTimeUtils.getDaysToEventAsString(contact.getNameday().getEventDateAsString(), mCtx) + " (" + ccd.getWeekName() + ")");
    		}
    		// Shows every name celebrated on that day, not only the contact's.
    		row.setTextViewText(R.id.wnlr_descr, contact.getNameday().getAllNames());
    		row.setTextViewText(R.id.wnlr_day_nr, ccd.getDayAsString());
    		row.setTextViewText(R.id.wnlr_month, ccd.getMonthNameShort());

    		// The photo bitmap comes ready from the contact and is set without further processing.
    		row.setImageViewBitmap(R.id.wnlr_picture, contact.getMainPhotoInWidget());
    		
    		// highlight namedays happening today
    		if(contact.getDaysToNameday() == 0) {
    			// Zero days gets the today color; any other count gets the border color.
    			row.setTextColor(R.id.wnlr_days_to, mCtx.getResources().getColor(R.color.widgettodayevent));
    		} else {
    			row.setTextColor(R.id.wnlr_days_to, mCtx.getResources().getColor(R.color.widgetborder));
    		}

    		
    		// The host merges this into the provider's list template; the id is the contact's id,
    		// not a nameday id.
    		Intent fillInIntent = new Intent();
            fillInIntent.setAction(SmallWidgetNamedays.ACTION_WIDGET_CLICKED);

            Bundle idBundle = new Bundle();
            idBundle.putLong("EXTRA_EVENT_ID", contact.getId());
            idBundle.putInt("EXTRA_EVENT_TYPE_ID", Constants.CALENDAREVENTTYPE.NAMEDAY.getValue());
            fillInIntent.putExtras(idBundle);
            
            // The text area and the picture both open the same contact.
            row.setOnClickFillInIntent(R.id.wnlr_content_layout, fillInIntent);
            row.setOnClickFillInIntent(R.id.wnlr_picture, fillInIntent);

		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return row;
    }



    /**
     * Null lets the host show its default loading view.
     */
    public RemoteViews getLoadingView() {
        return null;
    }
    
    public int getViewTypeCount() {
        return 1;
    }
    
    /**
     * The position is the id; with unstable ids, the host does not match rows by id across
     * reloads.
     */
    public long getItemId(int position) {
        return position;
    }
    
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Called by the host after the provider's data-change notice; refetches for the next getCount
     * and getViewAt.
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
		// Always passes true, the value the provider uses for non-refresh updates.
		List<ContactDto> allContactsList = ContactsUtils.fetchWidgetFullContactsList(true);
		List<Long> hiddenContactsList = DBMS.getInstance(App.getContext()).getHiddenContacts();
		// Keeps contacts matching the nearest namedays and not in the hidden id list, sorted by
		// days to nameday, so row order follows nearness.
		contactsList = ContactsUtils.getNamedaysFilteredContactsList(allContactsList,
				DBMS.getInstance(App.getContext()).fetchNearestNameDays(), hiddenContactsList, ContactsUtils.ContactsSorting.DAYS_TO_NAMEDAY);
	}

}
