/*
 * Supplies the rows of the small birthday widget list. The nearest birthdays are loaded from the
 * widget contact list when the factory is built, and again on each onDataSetChanged, which the
 * provider triggers after every rebuild. The framework then calls getCount and getViewAt for each
 * position. Each row carries a fill-in intent with the contact id, which merges with the
 * provider's ACTION_WIDGET_CLICKED template.
 */
package lv.welritor.jubilar.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.model.ContactDto;
import lv.welritor.jubilar.utils.Constants;
import lv.welritor.jubilar.utils.ContactsUtils;
import lv.welritor.jubilar.utils.DateAndTimeUtils;
import lv.welritor.jubilar.utils.SystemUtils;

public class SmallWidgetBirthdaysViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context mCtx;
    /**
     * Replaced as a whole by loadData and read by getCount and getViewAt.
     */
    private List<ContactDto> contactsList = new ArrayList<ContactDto>();

    /**
     * The intent is not read. Data is loaded right away so getCount has rows before the first
     * onDataSetChanged.
     */
    public SmallWidgetBirthdaysViewsFactory(Context ctx, Intent intent){
        this.mCtx = ctx;
        loadData();
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        loadData();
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
        RemoteViews rv = new RemoteViews(mCtx.getPackageName(), R.layout.small_widget_birthdays_list_row);
        try {
            // A position outside the list throws, and the exception is caught; the row then shows
            // the bare layout.
            ContactDto contactDto = contactsList.get(position);

            DateAndTimeUtils.getDateParts(DateAndTimeUtils.getCalendarDateFromString(contactDto.getBirthday()));

            rv.setTextViewText(R.id.wblr_name, contactDto.getName());

            // More than 10 days away shows only the days text. At 10 days or fewer the next
            // birthday's weekday is appended in parentheses, e.g. for a contact 3 days away.
            if (contactDto.getDaysToBirthday() > 10) {
                rv.setTextViewText(R.id.wblr_days_to, DateAndTimeUtils.getDaysToEventAsString(contactDto.getNextBirthday(), mCtx));
            } else {
                rv.setTextViewText(R.id.wblr_days_to, DateAndTimeUtils.getDaysToEventAsString(contactDto.getNextBirthday(), mCtx) + " (" + contactDto.getNextBirthdayWeekday() + ")");
            }

            rv.setTextViewText(R.id.wblr_descr, contactDto.getBirthdayAsString());
            rv.setTextViewText(R.id.wblr_age, String.valueOf(contactDto.getTurns()));
            // Both zodiac labels are string resources looked up by name, the second with a "year_"
            // prefix; an unknown name gives an empty string.
            rv.setTextViewText(R.id.wblr_zodiac, SystemUtils.getStringResourceByName(contactDto.getZodiacSignName(), mCtx) + " / " + SystemUtils.getStringResourceByName("year_" + contactDto.getZodiacSignNameYear(), mCtx));
            rv.setTextViewText(R.id.wblr_turns, mCtx.getResources().getString(R.string.turns));

            rv.setImageViewBitmap(R.id.wblr_picture, contactDto.getMainPhotoInWidget());

            // 0 days means the birthday is today, so that text gets the today color.
            if (contactDto.getDaysToBirthday() == 0) {
                rv.setTextColor(R.id.wblr_days_to, mCtx.getResources().getColor(R.color.widgettodayevent));
            } else {
                rv.setTextColor(R.id.wblr_days_to, mCtx.getResources().getColor(R.color.widgetborder));
            }

            // The gift icon shows only when getGiftBox returns nonzero for the age.
            if (DateAndTimeUtils.getGiftBox(contactDto.getTurns()) == 0) {
                rv.setViewVisibility(R.id.wblr_gift, View.GONE);
            } else {
                rv.setViewVisibility(R.id.wblr_gift, View.VISIBLE);
            }

            // The fill-in carries the contact id and event type; when the row is tapped, the
            // provider's onReceive forwards both to MainActivity.
            Intent intent = new Intent();
            intent.setAction(SmallWidgetBirthdays.ACTION_WIDGET_CLICKED);
            Bundle extras = new Bundle();
            extras.putLong("EXTRA_EVENT_ID", contactDto.getId());
            extras.putInt("EXTRA_EVENT_TYPE_ID", Constants.CALENDAREVENTTYPE.BIRTHDAY.getValue());
            intent.putExtras(extras);

            // Set on both the content layout and the picture, so tapping either one opens the same
            // contact.
            rv.setOnClickFillInIntent(R.id.wblr_content_layout, intent);
            rv.setOnClickFillInIntent(R.id.wblr_picture, intent);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the widget show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so hasStableIds returns false: ids follow the row's
        // place in the list, not the contact.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Always requests the cached list. On refresh the provider clears that cache and fetches
     * without it before notifying, so this reload comes after that fetch.
     */
    private void loadData() {
        contactsList = new ArrayList<ContactDto>();
        contactsList = ContactsUtils.fetchNearestBirthdaysNew(ContactsUtils.fetchWidgetFullContactsList(true));
    }
}
