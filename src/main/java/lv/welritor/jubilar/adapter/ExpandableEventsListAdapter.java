/*
 * Backs an ExpandableListView whose groups come from integer keys. listHeaders holds each group's
 * header and listRows holds its child rows. The constructor copies the header keys into
 * listIdentifiers and sorts them, and every group position is turned into a key through that
 * sorted list. Each child is a CalendarEventItem drawn in one of three ways, as a name day, a
 * birthday or an important date, with its photo loaded in the background. Taps on a child row go
 * to the OnClickListener together with the child's index inside its group.
 */
package lv.welritor.jubilar.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.model.CalendarEventItem;
import lv.welritor.jubilar.model.ExpandableHeader;
import lv.welritor.jubilar.model.NameDay;
import lv.welritor.jubilar.ui.views.CalendarItemBlockView;
import lv.welritor.jubilar.ui.views.ZodiacSignView;
import lv.welritor.jubilar.utils.AppUtils;
import lv.welritor.jubilar.utils.DateAndTimeUtils;
import lv.welritor.jubilar.utils.LoadImageAsyncByTag;
import lv.welritor.jubilar.utils.MediaUtils;
import lv.welritor.jubilar.utils.TaskThumbDrw;

public class ExpandableEventsListAdapter extends BaseExpandableListAdapter {

    /**
     * When true, birthday rows always show the age being reached instead of the current age.
     */
    private boolean isCalledFromReminderView;

    /**
     * Group header for each key. This map alone decides which groups exist and how many there are.
     */
    private HashMap<Integer, ExpandableHeader> listHeaders;
    /**
     * Child rows for each key. A key may have no entry here, and its group then reports zero
     * children.
     */
    private HashMap<Integer, List<CalendarEventItem>> listRows;
    private Context context;
    /**
     * The header keys in ascending order. Index i is the key of group position i.
     */
    private List<Integer> listIdentifiers;

    private OnClickListener mListener;

    public ExpandableEventsListAdapter(boolean isCalledFromReminderView,
            Context context,
            HashMap<Integer, ExpandableHeader> listHeaders,
            HashMap<Integer, List<CalendarEventItem>> listRows,
            OnClickListener listener) {
        this.listHeaders = listHeaders;
        this.listRows = listRows;
        this.mListener = listener;
        this.context = context;
        this.isCalledFromReminderView = isCalledFromReminderView;
        // The keys are collected once, here. A header added to the map later has no group position
        // until the key list is rebuilt.
        setIdentifiers();
    }

    /**
     * Lietotā HashArray kārtošanai pēc atslēgām
     */
    private void setIdentifiers() {
        // Takes keys from listHeaders only, so a key that has rows but no header never becomes a
        // group.
        listIdentifiers =  new ArrayList<>();
        for (Map.Entry<Integer, ExpandableHeader> entry : listHeaders.entrySet()) {
            listIdentifiers.add(entry.getKey());
        }
        // Sorts in ascending order. For example, keys {12, 1, 5} become [1, 5, 12], so group 0 is
        // key 1 and group 2 is key 12.
        Collections.sort(listIdentifiers, new Comparator<Integer>() {
            @Override
            public int compare(Integer e1, Integer e2) {
                return e1 - e2;
            }
        });
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Turns the group position into its key, then picks the child from that key's list. A
        // group with no row list reports zero children, so the list view never asks for one of its
        // children.
        return listRows.get(listIdentifiers.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child's index inside its group is used as the id, so ids are not stable, which
        // matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final CalendarEventItem child = (CalendarEventItem) getChild(groupPosition, childPosition);

        View rowView;

        // Reuses the recycled row when there is one. Otherwise it inflates the layout without a
        // parent.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) App.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            rowView = inflater.inflate(R.layout.calendar_events_list_item, null);
        } else {
            rowView = convertView;
        }

        AppCompatTextView themeName = rowView.findViewById(R.id.celi_name);
        AppCompatTextView daysTo = rowView.findViewById(R.id.celi_days_to);
        final AppCompatTextView descr = rowView.findViewById(R.id.celi_descr);
        AppCompatImageView photo = rowView.findViewById(R.id.celi_photo);
        CalendarItemBlockView calendar = rowView.findViewById(R.id.celi_calendar_item);
        AppCompatTextView country = rowView.findViewById(R.id.celi_event_country);

        ZodiacSignView zodiacSign = rowView.findViewById(R.id.celi_zodiac_sign_data);

        // The country view is hidden first and shown again only for important dates.
        country.setVisibility(View.GONE);

        // Recycled rows may have daysTo hidden, so visibility is set on both branches.
        if (child.isHideDaysTo()) {
            daysTo.setVisibility(View.GONE);
        } else {
            daysTo.setVisibility(View.VISIBLE);
        }

        // Noklusētais noformējums
        themeName.setTextColor(ContextCompat.getColor(App.getContext(), R.color.colorPrimary2));
        // The default look is applied to every row before the switch because a reused row may
        // still be faded or coloured from another item type. Without this, a past event's grey
        // text could carry over to a birthday row.
        daysTo.setTextColor(ContextCompat.getColor(App.getContext(), R.color.colorText));
        descr.setTextColor(ContextCompat.getColor(App.getContext(), R.color.colorText));
        country.setTextColor(ContextCompat.getColor(App.getContext(), R.color.colorText));
        calendar.setDefaultColor();
        photo.setAlpha(1f);
        photo.setClipToOutline(true);
        // Only birthday rows with a known birth date make the zodiac view visible again.
        zodiacSign.setVisibility(View.GONE);

        String photoUri;
        switch (child.getType()) {
            case NAMEDAY:
                themeName.setText(child.getContact().getName());
                NameDay nameDay;
                // Prefers the name day stored on the contact and falls back to the one on the
                // item.
                if (child.getContact().getNameday() != null) {
                    nameDay = child.getContact().getNameday();
                } else {
                    nameDay = child.getNameday();
                }
                descr.setText(nameDay.getNameDays());
                // The name day is given as a date string and passed with flag icon 0.
                calendar.setData(context, nameDay.getEventDateAsString(), 0, true, true);
                daysTo.setText(DateAndTimeUtils.getDaysToEventAsString(nameDay.getEventDateAsString(), context));
                // The colours that depend on days left are applied only when the item's month is 0
                // or more. Otherwise the row keeps the default colours.
                if (child.getMonth() >= 0) {
                    AppUtils.setDaysToViewColor(daysTo, child.getContact().getDaysToNameday(), -1);
                    calendar.setDaysToColor(child.getContact().getDaysToNameday());
                }
                photoUri = child.getContact().getPhotoURI();

                photo.setImageBitmap(null);
                // The tag combines a type letter with the id. A contact shown both as a name day
                // and as a birthday therefore gets two different tags.
                photo.setTag("N" + child.getContact().getId());              // ID ar N priekšā

                // Runs on the thread pool so that several rows can load photos in parallel.
                new LoadImageAsyncByTag(photo, photoUri, App.getContext().getContentResolver(),
                        MediaUtils.getNoPhotoBitmap(), false, false)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case BIRTHDAY:
                themeName.setText(child.getContact().getName());
                calendar.setData(context, child.getContact().getBirthday(), 0, true, true);
                // The calendar shows the birth date, but the days-left text counts to the next
                // birthday.
                daysTo.setText(DateAndTimeUtils.getDaysToEventAsString(child.getContact().getNextBirthday(), context));
                AppUtils.setDaysToViewColor(daysTo, child.getContact().getDaysToBirthday(), -1);
                // Current age is the default description. The next check may replace it.
                descr.setText(context.getResources().getString(R.string.age) + ": " + child.getContact().getFullAge(context));
                calendar.setDaysToColor(child.getContact().getDaysToBirthday());

                // On the birthday itself, or in the reminder view, the description shows the age
                // being reached. A count of 1 uses the "year" string and any other count, such as
                // 30, uses "years".
                if (child.getContact().getDaysToBirthday() == 0 || isCalledFromReminderView) {
                    descr.setText(context.getResources().getString(R.string.turns_u) + ": " +
                            child.getContact().getTurns() + " " +
                            (child.getContact().getTurns() == 1? App.getContext().getResources().getString(R.string.year) :
                                    App.getContext().getResources().getString(R.string.years))
                    );
                }

                // The zodiac view is shown only when the contact has a birthday.
                if (child.getContact().isBirthdayExist()) {
                    zodiacSign.setData(context, child.getContact().getBirthday(), child.isHideZodiacSign(), child.isHideZodiacYearSign(), false);
                    zodiacSign.setVisibility(View.VISIBLE);
                }

                photoUri = child.getContact().getPhotoURI();

                photo.setImageBitmap(null);
                photo.setTag("B" + child.getContact().getId());             // ID ar B priekšā

                new LoadImageAsyncByTag(photo, photoUri, App.getContext().getContentResolver(),
                        MediaUtils.getNoPhotoBitmap(), false, false)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case IMPORTANTDATE:
                themeName.setText(child.getImpDate().getName());
                daysTo.setText(DateAndTimeUtils.getDaysToEventAsString(child.getImpDate().getEventDate(), context));
                AppUtils.setDaysToViewColor(daysTo, child.getImpDate().getDaysToEvent(), -1);
                descr.setText(child.getImpDate().getDescr());
                country.setText(child.getImpDate().getCountry(context));
                country.setVisibility(View.VISIBLE);

                // A past event that does not repeat is faded: grey text, disabled calendar and a
                // photo at 20% opacity. Any other event gets the calendar colour for its days
                // left.
                if (child.getImpDate().getDaysToEvent() < 0 && !child.getImpDate().isRepeatedEveryYear()) {                 // Tikai, ja notikusi un nekas neatkārtojas
                    themeName.setTextColor(ContextCompat.getColor(App.getContext(), R.color.disabled));
                    daysTo.setTextColor(ContextCompat.getColor(App.getContext(), R.color.disabled));
                    descr.setTextColor(ContextCompat.getColor(App.getContext(), R.color.disabled));
                    country.setTextColor(ContextCompat.getColor(App.getContext(), R.color.disabled));
                    calendar.setDisabled();
                    photo.setAlpha(0.2f);
                } else {
                    calendar.setDaysToColor(child.getImpDate().getDaysToEvent());
                }
                calendar.setData(context, child.getImpDate().getEventDate(), child.getImpDate().getFlagIconDrawable(), child.getImpDate().isRepeatedEveryYear(), true);

                photo.setImageBitmap(null);
                // The "E" prefix keeps event tags apart from the "N" and "B" tags that contacts
                // use.
                photo.setTag("E" + child.getImpDate().getId());
                new TaskThumbDrw(photo, child.getImpDate().getImage(), child.getImpDate().getCustomImage(), null, MediaUtils.getNoImageBitmap(), false, false)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // The listener is set again on every bind so a reused row reports its current child.
        // childPosition is the index inside the group, not a position in the flat list.
        rowView.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onItemClicked(child, childPosition);
            }
        });

        return rowView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
            // Groups that have a header but no row list count as having zero children.
            if (listRows.get(listIdentifiers.get(groupPosition)) != null) {
                return listRows.get(listIdentifiers.get(groupPosition)).size();
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns null when the header map holds null for the key. getGroupView handles that case.
        return listHeaders.get(listIdentifiers.get(groupPosition));
    }

    @Override
    public int getGroupCount() {
        // Equals the number of keys in listIdentifiers while the header map stays as it was at
        // construction.
        return listHeaders.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) App.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.calendar_events_list_header, null);
        }

        ExpandableHeader h = (ExpandableHeader) getGroup(groupPosition);
        AppCompatTextView title = convertView.findViewById(R.id.celh_title);
        AppCompatImageView img = convertView.findViewById(R.id.celh_image);
        AppCompatTextView descr = convertView.findViewById(R.id.celh_descr);

        // The title is bold on every header, even on recycled ones.
        title.setTypeface(null, Typeface.BOLD);
        // With no header object, the title is the group position as text, for example "3".
        if (h == null) {
            title.setText(groupPosition+"");
        } else {
            title.setText(h.getName());
            // A value of 0 or more is used as a drawable resource. A negative value hides the
            // image.
            if (h.getImage() >= 0) {
                img.setImageResource(h.getImage());
                img.setVisibility(View.VISIBLE);
            } else {
                img.setVisibility(View.GONE);
            }
            // A null or empty description hides the description view, so no blank line is left in
            // the header.
            if (h.getDescr() == null) {
                descr.setVisibility(View.GONE);
            } else {
                if (!h.getDescr().equals("")) {
                    descr.setText(h.getDescr());
                    descr.setVisibility(View.VISIBLE);
                } else {
                    descr.setVisibility(View.GONE);
                }
            }
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they change whenever items move.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Receives the tapped child and its index inside its group.
     */
    public interface OnClickListener {
        void onItemClicked(CalendarEventItem item, int pos);
    }

}
