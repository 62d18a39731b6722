/*
 * One day cell of a calendar grid. setData stores the item and its position, writes the day
 * number, and then layers styles. The base state comes first (today, hidden, selected or default),
 * then the Sunday styling, then the holiday marking from the item's events. Each later step
 * overwrites the background or text colour set by an earlier one. A click first shows a toast
 * listing the day's event names, then passes the stored item and position to the listener.
 */
package lv.welritor.jubilar.ui.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.model.CalendarEventItem;
import lv.welritor.jubilar.model.CalendarGridDto;

public class CalendarGridItemView extends LinearLayout {
    AppCompatTextView txtDay;
    LinearLayout mainLayout;

    /**
     * Passed back unchanged in the click callback, so it is 0 until setData is called.
     */
    private int pos = 0;

    private CalendarGridDto item;
    private Context mContext;
    private OnGridItemClicked mListener;

    public CalendarGridItemView(Context context) {
        super(context);
        mContext = context;
        init(null);
    }

    public CalendarGridItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        View view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.calendar_grid_item_view_layout, this, true);

        // Binding must come before the click listener is attached, because mainLayout is null
        // until then.
        bindLayoutElements(view);

        // listener
        mainLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast runs before the listener; a click before setData, or after
                // setData(null), shows no toast and passes the null item on.
                showToast();
                if (mListener != null) {
                    mListener.onClicked(item, pos);
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }



    /**
     * Called from calendar dialog once date is clicked (selected)
     * @param newItem
     * @param pos
     */
    public void setData(CalendarGridDto newItem, int pos) {

        // Both fields are stored before the null check, so a null item still replaces the one
        // reported on click.
        this.pos = pos;
        this.item = newItem;

        // Returns before touching the views, so a null item leaves the previous day number and
        // colours on screen.
        if (newItem == null) return;

        // set day name
        txtDay.setText(String.valueOf(item.getCal().get(Calendar.DAY_OF_MONTH)));
        // color current day
        if (item.isToday() && !item.isHidden()) {
            // No setter here removes the bold typeface once it is applied, so a reused cell keeps
            // it.
            setCurrentDay();
        }
        else {
            // set item selected
            if (item.isHidden())
                setDisabled();
            else
                if (item.isSelected()) setSelected();
                else
                    // rest current month dates
                    setDefaultColor();
        }

        // set Sunday red
        if (item.isSunday() && !item.isHidden() && item.isSelected()) {
            // A visible selected Sunday gets red text and the Sunday background from setSunday,
            // then setSelected swaps in the selected background and keeps the red text.
            setSunday();
            setSelected();
        }
        else if (item.isSunday() && item.isToday() && !item.isHidden()) {
            // A visible Sunday that is today but not selected gets red text, then the current-day
            // background and bold text.
            setSunday();
            setCurrentDay();
        }
        else
            if (item.isSunday() && !item.isHidden()) {
                // A plain visible Sunday gets red text and the Sunday background over the default
                // one set above.
                setSunday();
            }

        // set if day is holiday day
        setDayView(item.getEventsList());
    }

    /**
     * Show toast with short message
     */
    private void showToast() {

        // Event names are joined with ", ". Events without an impDate are skipped.
        String eventTitle = "";

        // collect events title
        if (item != null && item.getEventsList() != null && item.getEventsList().size() > 0) {
            for (CalendarEventItem ev : item.getEventsList()) {
                if (ev.getImpDate() != null)
                    eventTitle += ev.getImpDate().getName() + ", ";
            }
        }

        // The toast appears only if at least one event has an impDate.
        if (!eventTitle.equals("")) {
            // Drops the trailing separator. For events A and B, "A, B, " becomes "A, B".
            eventTitle = eventTitle.substring(0, eventTitle.length() - 2);

            Toast toast = Toast.makeText(App.getContext(), eventTitle, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

    }

    /**
     * Sets to display day as holiday day or not (regular working day)
     *
     * @param eventItems
     */
    private void setDayView(List<CalendarEventItem> eventItems) {
        // A null or empty list changes nothing. The first holiday event makes the text red and
        // returns; if none is a holiday, the text is underlined instead. For example, a list of
        // one non-holiday event and one holiday event gives red text without an underline.
        if (eventItems != null && eventItems.size() > 0) {
            for(CalendarEventItem e : eventItems) {
                if (e.getImpDate() != null)
                    if (e.getImpDate().isHoliday()) {
                        setHolidayColor();
                        return;
                    }
            }
            setHolidayFreeColor();
        }
    }

    public void setDisabled() {
        txtDay.setTextColor(ContextCompat.getColor(App.getContext(), R.color.disabled));
        mainLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_calendar_grid_item_disabled));
        // Nothing in this class sets clickable back to true, so a reused cell stays unclickable
        // after it has been disabled.
        mainLayout.setClickable(false);
    }

    public void setDefaultColor() {
        txtDay.setTextColor(ContextCompat.getColor(App.getContext(), R.color.black));
        mainLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_calendar_grid_item_default));
    }

    public void setSelected() {
        mainLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_calendar_grid_item_selected));
    }

    public void setHolidayColor() {
        txtDay.setTextColor(ContextCompat.getColor(App.getContext(), R.color.calendar_holiday_color));
    }

    public void setSunday() {
        txtDay.setTextColor(ContextCompat.getColor(App.getContext(), R.color.calendar_holiday_color));
        mainLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_calendar_grid_item_sunday));
    }

    public void setHolidayFreeColor() {
        // The bitwise OR adds the underline flag and keeps the paint flags already set.
        txtDay.setPaintFlags(txtDay.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    public void setCurrentDay() {
        txtDay.setTypeface(txtDay.getTypeface(), Typeface.BOLD);
        mainLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_calendar_grid_item_current));
    }

    private void bindLayoutElements(View view) {
        mainLayout = view.findViewById(R.id.cgivl_main_layout);
        txtDay = view.findViewById(R.id.cgivl_day);
    }

    /**
     * Called from outside ie. from dialog
     * to set selected date as a callback method
     * @param caller
     */
    public void setListener(OnGridItemClicked caller) {
        this.mListener = caller;
    }

    /**
     * Interface to deliver callback to onClick event
     */
    public interface OnGridItemClicked {
        void onClicked(CalendarGridDto item, int pos);
    }
}
