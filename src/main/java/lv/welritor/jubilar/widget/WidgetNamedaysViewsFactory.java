/*
 * Supplies the rows of the name-day list widget as RemoteViews: the contact list is loaded once
 * when the factory is built and reloaded on every onDataSetChanged, and getCount and getViewAt
 * read that same list. loadData merges the widget contact list, the nearest name days and the
 * hidden contact ids into contacts sorted by days to name day. Each row shows the date, the names
 * and the photo, and gets a fill-in intent that tags a click with the contact id and the name-day
 * event type.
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

public class WidgetNamedaysViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context mCtx;
    /**
     * Replaced as a whole by each loadData call, never changed in place; starts empty so getCount
     * returns 0 until data is loaded.
     */
    private List<ContactDto> contactsList = new ArrayList<ContactDto>();

    public WidgetNamedaysViewsFactory(Context context, Intent intent) {
        mCtx = context;
        // Loading here means the list is already filled before the host first asks for getCount.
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
        return contactsList.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews listItem = new RemoteViews(mCtx.getPackageName(), R.layout.widget_namedays_list_row);
        try {
            ContactDto contactDto = contactsList.get(position);
            // Splits the name-day date into day number, short month name and weekday for the row.
            CustomCalendarDate eventParts = DateAndTimeUtils.getDateParts(DateAndTimeUtils.getCalendarDateFromString(contactDto.getNameday().getEventDateAsString()));
            listItem.setTextViewText(R.id.wnlr_name, contactDto.getName());
            // Far-off name days show only the days-to text; for 10 days or fewer the weekday is
            // added, e.g. 3 days away gives the days text followed by " (" weekday ")".
            if (contactDto.getDaysToNameday() > 10) {
                listItem.setTextViewText(R.id.wnlr_days_to, DateAndTimeUtils.getDaysToEventAsString(contactDto.getNameday().getEventDateAsString(), mCtx));
            } else {
                listItem.setTextViewText(R.id.wnlr_days_to, DateAndTimeUtils.getDaysToEventAsString(contactDto.getNameday().getEventDateAsString(), mCtx) + " (" + eventParts.getWeekName() + ")");
            }
            listItem.setTextViewText(R.id.wnlr_descr, contactDto.getNameday().getAllNames());
            listItem.setTextViewText(R.id.wnlr_day_nr, eventParts.getDayAsString());
            listItem.setTextViewText(R.id.wnlr_month, eventParts.getMonthNameShort());
            listItem.setImageViewBitmap(R.id.wnlr_picture, contactDto.getMainPhotoInWidget());
            // Only a name day falling today (0 days) gets the today colour; every other row uses
            // the border colour.
            if (contactDto.getDaysToNameday() == 0) {
                listItem.setTextColor(R.id.wnlr_days_to, mCtx.getResources().getColor(R.color.widgettodayevent));
            } else {
                listItem.setTextColor(R.id.wnlr_days_to, mCtx.getResources().getColor(R.color.widgetborder));
            }
            //bundle with extras to be supplied to the click fill-in intent
            Bundle extras = new Bundle();
            extras.putLong("EXTRA_EVENT_ID", contactDto.getId());
            extras.putInt("EXTRA_EVENT_TYPE_ID", Constants.CALENDAREVENTTYPE.NAMEDAY.getValue());

            Intent clickIntent = new Intent();
            clickIntent.setAction(WidgetNamedays.ACTION_WIDGET_CLICKED);
            clickIntent.putExtras(extras);
            // A fill-in intent only takes effect when merged with a pending-intent template on the
            // collection view; the same intent is set on the content area and the picture so both
            // open the same event.
            listItem.setOnClickFillInIntent(R.id.wnlr_content_layout, clickIntent);
            listItem.setOnClickFillInIntent(R.id.wnlr_picture, clickIntent);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return listItem;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Every row uses the single widget_namedays_list_row layout.
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, which matches hasStableIds returning false because the list is
        // rebuilt on each reload.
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
        List<ContactDto> contacts = ContactsUtils.fetchWidgetFullContactsList(true);
        List<Long> hiddenContactIds = DBMS.getInstance(App.getContext()).getHiddenContacts();
        // The database is reached through the application context rather than mCtx; the result is
        // sorted by days to name day, so the nearest comes first.
        contactsList = ContactsUtils.getNamedaysFilteredContactsList(contacts,
                                                                     DBMS.getInstance(App.getContext()).fetchNearestNameDays(),
                                                                     hiddenContactIds,
                                                                     ContactsUtils.ContactsSorting.DAYS_TO_NAMEDAY);
    }
}
