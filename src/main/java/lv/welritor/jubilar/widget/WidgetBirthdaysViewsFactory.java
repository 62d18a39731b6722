/*
 * Supplies the rows of the birthdays widget list. The contact list is loaded in the constructor
 * and again in onDataSetChanged, and getCount and getViewAt read from it. Each row is a
 * RemoteViews filled from one ContactDto. Each row also gets a fill-in intent carrying the contact
 * id and the birthday event type, which the host merges into the list's click template.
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

public class WidgetBirthdaysViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context mCtx;
    private List<ContactDto> contactsList = new ArrayList<>();

    /**
     * Loads at once so getCount has data before the first onDataSetChanged; the intent is not
     * read.
     */
    public WidgetBirthdaysViewsFactory(Context context, Intent intent) {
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
        return contactsList.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(mCtx.getPackageName(), R.layout.widget_birthdays_list_row);
        try {
            ContactDto item = contactsList.get(position);
            DateAndTimeUtils.getDateParts(DateAndTimeUtils.getCalendarDateFromString(item.getBirthday()));
            row.setTextViewText(R.id.wblr_name, item.getName());
            // A birthday more than 10 days away shows only the days text; at 10 days or fewer the
            // weekday is appended, e.g. 3 days gives the days text followed by the weekday in
            // parentheses.
            if (item.getDaysToBirthday() > 10) {
                row.setTextViewText(R.id.wblr_days_to, DateAndTimeUtils.getDaysToEventAsString(item.getNextBirthday(), mCtx));
            } else {
                row.setTextViewText(R.id.wblr_days_to, DateAndTimeUtils.getDaysToEventAsString(item.getNextBirthday(), mCtx) + " (" + item.getNextBirthdayWeekday() + ")");
            }
            row.setTextViewText(R.id.wblr_descr, item.getBirthdayAsString());
            row.setTextViewText(R.id.wblr_age, String.valueOf(item.getTurns()));

            // Both halves are looked up as string resources by name, the second with a year_
            // prefix, and joined by a slash.
            row.setTextViewText(R.id.wblr_zodiac, SystemUtils.getStringResourceByName(item.getZodiacSignName(), mCtx) + " / " + SystemUtils.getStringResourceByName("year_" + item.getZodiacSignNameYear(), mCtx));
            row.setTextViewText(R.id.wblr_turns, mCtx.getResources().getString(R.string.turns));
            row.setImageViewBitmap(R.id.wblr_picture, item.getMainPhotoInWidget());

            // Only a birthday 0 days away gets the today color.
            if (item.getDaysToBirthday() == 0) {
                row.setTextColor(R.id.wblr_days_to, mCtx.getResources().getColor(R.color.widgettodayevent));
            } else {
                row.setTextColor(R.id.wblr_days_to, mCtx.getResources().getColor(R.color.widgetborder));
            }

            // The gift icon is hidden when getGiftBox returns 0 for the age reached.
            if (DateAndTimeUtils.getGiftBox(item.getTurns()) == 0) {
                row.setViewVisibility(R.id.wblr_gift, View.GONE);
            } else {
                row.setViewVisibility(R.id.wblr_gift, View.VISIBLE);
            }

            final Intent intent = new Intent();
            intent.setAction(WidgetBirthdays.ACTION_WIDGET_CLICKED);
            Bundle extras = new Bundle();
            extras.putLong("EXTRA_EVENT_ID", item.getId());
            extras.putInt("EXTRA_EVENT_TYPE_ID", Constants.CALENDAREVENTTYPE.BIRTHDAY.getValue());
            intent.putExtras(extras);
            // The text area and the photo get the same fill-in intent, so a tap on either sends
            // the same id and type.
            row.setOnClickFillInIntent(R.id.wblr_content_layout, intent);
            row.setOnClickFillInIntent(R.id.wblr_picture, intent);


        } catch (Exception e) {
            // A failure is only printed; the partly filled row is still returned, so the list
            // keeps its length.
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
        // Ids are plain positions and not stable, so the host does not match rows by id across
        // reloads.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onDataSetChanged() {
        // Runs when the host is told the list data changed, rebuilding the list before count and
        // rows are read again.
        loadData();
    }

    private void loadData() {
        contactsList = new ArrayList<>();
        // Passes true to fetchWidgetFullContactsList, the value WidgetNamedays also uses except
        // after a refresh tap, then narrows the result with fetchNearestBirthdaysNew.
        contactsList = ContactsUtils.fetchNearestBirthdaysNew(ContactsUtils.fetchWidgetFullContactsList(true));
    }

}
