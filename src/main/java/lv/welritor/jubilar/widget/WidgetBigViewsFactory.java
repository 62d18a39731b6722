/*
 * Supplies the rows of the big widget's list. loadData builds the item list for the tab in
 * WidgetBig.mSelectedBtn, once on construction and again on each onDataSetChanged, which the host
 * calls after WidgetBig.refreshData notifies it. getViewAt reads the same static field to choose
 * which fields of an item to show. The branch taken there must therefore match the kind of item
 * loadData built: a contact for tabs 1 and 2, an important date for tab 3. Every returned non-null
 * row carries a fill-in intent that makes a tap send ACTION_WIDGET_CLICKED to WidgetBig.
 */
package lv.welritor.jubilar.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.model.CalendarEventItem;
import lv.welritor.jubilar.model.ContactDto;
import lv.welritor.jubilar.model.CustomCalendarDate;
import lv.welritor.jubilar.model.ImportantDate;
import lv.welritor.jubilar.utils.Constants;
import lv.welritor.jubilar.utils.ContactsUtils;
import lv.welritor.jubilar.utils.DateAndTimeUtils;
import lv.welritor.jubilar.utils.SystemUtils;

public class WidgetBigViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    /**
     * Replaced as a whole by each loadData; getCount and getViewAt index into it.
     */
    private List<CalendarEventItem> items;

    private Context mCtx;

    public WidgetBigViewsFactory(Context ctx, Intent intent) {
        items = new ArrayList<>();
        mCtx = ctx;
        // Loads eagerly, so the list already has items before the host's first data-changed call.
        loadData();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        CalendarEventItem item = items.get(position);
        RemoteViews row = new RemoteViews(mCtx.getPackageName(), R.layout.widget_big_list_row);

        // A null item yields the bare row layout, without click fill-ins.
        if (item == null) return row;

        // Optional views start hidden and each branch shows only what its tab uses, so views
        // another tab needs, or views not reached before a failure, stay hidden.
        row.setViewVisibility(R.id.wblr_gift, View.GONE);
        row.setViewVisibility(R.id.wblr_zodiac, View.GONE);

        row.setViewVisibility(R.id.wblr_turns, View.GONE);
        row.setViewVisibility(R.id.wblr_month, View.GONE);
        row.setViewVisibility(R.id.wblr_flag, View.GONE);

        // Any exception while filling is printed and the row is still returned, with whatever
        // fields were already set and with its click fill-ins.
        try {
            switch (WidgetBig.mSelectedBtn) {
                case 2: {
                    if (item.getContact() != null) {
                        // When getDateParts returns null the row keeps only its layout defaults,
                        // though it stays clickable.
                        CustomCalendarDate cd = DateAndTimeUtils.getDateParts(DateAndTimeUtils.getCalendarDateFromString(item.getContact().getNameday().getEventDateAsString()));
                        if (cd != null) {
                            String monthText = cd.getMonthNameShort();

                            row.setTextViewText(R.id.wblr_month, monthText);
                            row.setViewVisibility(R.id.wblr_month, View.VISIBLE);
                            row.setTextViewText(R.id.wblr_day, item.getContact().getNameday().getFday());
                            row.setTextViewText(R.id.wblr_name, item.getContact().getName());
                            row.setTextViewText(R.id.wblr_descr, item.getContact().getNameday().getAllNames());
                            row.setImageViewBitmap(R.id.wblr_photo, item.getContact().getMainPhoto());

                            // Zero days to the event uses the today colour; any other count uses
                            // the border colour.
                            if (item.getContact().getDaysToNameday() == 0)
                                row.setTextColor(R.id.wblr_days_to, mCtx.getResources().getColor(R.color.widgettodayevent));
                            else
                                row.setTextColor(R.id.wblr_days_to, mCtx.getResources().getColor(R.color.widgetborder));

                            // More than 10 days shows the days text alone, while 10 or fewer
                            // appends the weekday in brackets. For example, 11 days gives just the
                            // text, and 3 days gives the text followed by " (" + weekday name +
                            // ")".
                            if (item.getContact().getDaysToNameday() > 10)
                                row.setTextViewText(R.id.wblr_days_to, DateAndTimeUtils.getDaysToEventAsString(item.getContact().getNameday().getEventDateAsString(), mCtx));
                            else
                                row.setTextViewText(R.id.wblr_days_to, DateAndTimeUtils.getDaysToEventAsString(item.getContact().getNameday().getEventDateAsString(), mCtx) + " (" + cd.getWeekName() + ")");
                        }
                    }
                }
                break;
                case 3: {
                    if (item.getImpDate() != null) {
                        CustomCalendarDate cd = DateAndTimeUtils.getDateParts(DateAndTimeUtils.getCalendarDateFromString(item.getImpDate().getEventDate()));
                        if (cd != null) {

                            row.setImageViewBitmap(R.id.wblr_photo, item.getImpDate().getMainImage());
                            row.setTextViewText(R.id.wblr_name, item.getImpDate().getName());
                            // The " - " separator appears only with a non-empty description. An
                            // empty description gives just the calendar text; otherwise the row
                            // reads description, " - ", calendar.
                            row.setTextViewText(R.id.wblr_descr, item.getImpDate().getDescr() + (item.getImpDate().getDescr().length() > 0 ? " - " : "") + item.getImpDate().getCalendar() + "");

                            row.setTextViewText(R.id.wblr_month, cd.getMonthNameShort());
                            row.setTextViewText(R.id.wblr_day, item.getImpDate().getFday());
                            row.setViewVisibility(R.id.wblr_month, View.VISIBLE);

                            // Same 10-day rule for appending the weekday as in the name-day tab.
                            if (item.getImpDate().getDaysToEvent() > 10)
                                row.setTextViewText(R.id.wblr_days_to, DateAndTimeUtils.getDaysToEventAsString(item.getImpDate().getEventDate(), mCtx));
                            else
                                row.setTextViewText(R.id.wblr_days_to, DateAndTimeUtils.getDaysToEventAsString(item.getImpDate().getEventDate(), mCtx) + " (" + cd.getWeekName() + ")");

                            if (item.getImpDate().getDaysToEvent() == 0)
                                row.setTextColor(R.id.wblr_days_to, mCtx.getResources().getColor(R.color.widgettodayevent));
                            else
                                row.setTextColor(R.id.wblr_days_to, mCtx.getResources().getColor(R.color.widgetborder));

                            // The flag icon, with its drawable from the date itself, is shown only
                            // when isFlagFlown is true.
                            if (item.getImpDate().isFlagFlown()) {
                                row.setImageViewResource(R.id.wblr_flag, item.getImpDate().getFlagIconDrawable());
                                row.setViewVisibility(R.id.wblr_flag, View.VISIBLE);
                            }
                        }
                    }
                }
                break;
                default: {
                    if (item.getContact() != null) {
                        CustomCalendarDate cd = DateAndTimeUtils.getDateParts(DateAndTimeUtils.getCalendarDateFromString(item.getContact().getNextBirthday()));
                        if (cd != null) {
                            // Birthday tab, also used for any tab value other than 2 or 3.
                            row.setViewVisibility(R.id.wblr_turns, View.VISIBLE);
                            row.setTextViewText(R.id.wblr_turns, mCtx.getResources().getString(R.string.turns));
                            // In the birthday tab the day field holds the age reached on the next
                            // birthday, and the label set above shows it as "turns".
                            row.setTextViewText(R.id.wblr_day, item.getContact().getTurns() + "");
                            row.setTextViewText(R.id.wblr_descr, item.getContact().getBirthdayAsString());
                            row.setImageViewBitmap(R.id.wblr_photo, item.getContact().getMainPhoto());
                            row.setTextViewText(R.id.wblr_name, item.getContact().getName());

                            // Both parts are string resources looked up by name: the sign name
                            // itself, and "year_" plus the year sign name. They are joined with "
                            // / ".
                            row.setTextViewText(R.id.wblr_zodiac, SystemUtils.getStringResourceByName(item.getContact().getZodiacSignName(), mCtx) + " / " + SystemUtils.getStringResourceByName("year_" + item.getContact().getZodiacSignNameYear(), mCtx));
                            row.setViewVisibility(R.id.wblr_zodiac, View.VISIBLE);

                            if (item.getContact().getDaysToBirthday() > 10)
                                row.setTextViewText(R.id.wblr_days_to, DateAndTimeUtils.getDaysToEventAsString(item.getContact().getNextBirthday(), mCtx));
                            else
                                row.setTextViewText(R.id.wblr_days_to, DateAndTimeUtils.getDaysToEventAsString(item.getContact().getNextBirthday(), mCtx) + " (" + cd.getWeekName() + ")");

                            if (item.getContact().getDaysToBirthday() == 0)
                                row.setTextColor(R.id.wblr_days_to, mCtx.getResources().getColor(R.color.widgettodayevent));
                            else
                                row.setTextColor(R.id.wblr_days_to, mCtx.getResources().getColor(R.color.widgetborder));

                            // The gift icon shows only when getGiftBox gives a positive value for
                            // the age reached.
                            if (DateAndTimeUtils.getGiftBox(item.getContact().getTurns()) > 0) {
                                row.setViewVisibility(R.id.wblr_gift, View.VISIBLE);
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The host merges this into the pending intent template WidgetBig set on the list, so a
        // tap on the row's content or photo sends ACTION_WIDGET_CLICKED to WidgetBig.
        Intent fillInIntent = new Intent();
        fillInIntent.setAction(WidgetBig.ACTION_WIDGET_CLICKED);

        row.setOnClickFillInIntent(R.id.wblr_content_layout, fillInIntent);
        row.setOnClickFillInIntent(R.id.wblr_photo_layout, fillInIntent);

        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null; // use default loading view
    }

    @Override
    public int getViewTypeCount() {
        return 1; // we use 1 view type
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // Called by the host after notifyAppWidgetViewDataChanged; reloads for whichever tab is
        // selected now.
        loadData();
    }

    @Override
    public void onDestroy() {
    }

    private void loadData() {
        // A new list each time, so items from the previous tab do not remain.
        items = new ArrayList<>();

        // Fetched with the cache flag set for every tab, though only tabs 1 and 2 use it.
        List<ContactDto> fullContactsList = ContactsUtils.fetchWidgetFullContactsList(true);

        switch (WidgetBig.mSelectedBtn) {
            case 2: {
                // The hidden contact ids go to the name-day filter together with the nearest name
                // days and DAYS_TO_NAMEDAY sorting.
                List<Long> hiddenContactIds = DBMS.getInstance(App.getContext()).getHiddenContacts();

                List<ContactDto> contacts = ContactsUtils.getNamedaysFilteredContactsList(fullContactsList, DBMS.getInstance(App.getContext()).fetchNearestNameDays(), hiddenContactIds, ContactsUtils.ContactsSorting.DAYS_TO_NAMEDAY);

                if (contacts.size() > 0) {
                    for (ContactDto c : contacts) {
                        // Contact items carry the contact in the third argument, which getViewAt
                        // reads through getContact.
                        CalendarEventItem item = new CalendarEventItem(0, Constants.CALENDAREVENTTYPE.NAMEDAY, c, null, null);
                        items.add(item);
                    }
                }
            }
            break;
            case 3: {
                List<ImportantDate> idList = DBMS.getInstance(mCtx).fetchNearestImportantDates();

                if (idList.size() > 0) {
                    for (ImportantDate id : idList) {
                        // The important date goes in the last argument, which getViewAt's tab-3
                        // branch reads through getImpDate.
                        CalendarEventItem item = new CalendarEventItem(0, Constants.CALENDAREVENTTYPE.BIRTHDAY, null, null, id);
                        items.add(item);
                    }
                }
            }
            break;
            default: {
                List<ContactDto> cdtoList = ContactsUtils.fetchNearestBirthdaysNew(fullContactsList);

                if (cdtoList.size() > 0) {
                    for (ContactDto c : cdtoList) {

                        CalendarEventItem item = new CalendarEventItem(0, Constants.CALENDAREVENTTYPE.BIRTHDAY, c, null, null);
                        items.add(item);
                    }
                }
            }
            break;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions and change whenever the list is rebuilt, which is why hasStableIds
        // returns false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
