/*
 * Shows a date as a block of day, weekday, short month name, year and an optional flag. The
 * calendarItemType attribute chooses one of three layouts at construction. The same type then
 * decides whether the year is shown in setData. setData fills the texts from a parsed date string
 * or from the current date, then applies the visibility rules. The colour methods recolour the
 * four texts.
 */
package lv.welritor.jubilar.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.model.CustomCalendarDate;
import lv.welritor.jubilar.utils.DateAndTimeUtils;

public class CalendarItemBlockView extends LinearLayout {

    AppCompatTextView dayName;
    AppCompatTextView monthName;
    AppCompatTextView weekDayName;
    AppCompatImageView flagIcon;
    AppCompatTextView yearName;
    private Context mContext;

    /**
     * Flag to display whether view shows nameday calendar (relates to layout)
     */
    private CalendarItemType itemType;

    /**
     * Item view (block) type, selects the layout to inflate:
     *  - DEFAULT - default view with one (current) date
     *  - NAMEDAY, IMPORTANT_DATE - nameday layout
     *  - HOMEPAGE - homepage layout
     */
    public enum CalendarItemType {
        /**
         * Values must match the integers of the calendarItemType attribute in CustomAttributes.
         */
        DEFAULT(0), NAMEDAY(1), IMPORTANT_DATE(2), HOMEPAGE(3);

        /**
         * The integer stored for each constant, matched against the attribute value in fromValue.
         */
        private int value;

        CalendarItemType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Runs a linear scan over the constants. An unmatched value reaches throw null, which
         * throws a NullPointerException; for example, an attribute value of 5 fails during
         * construction.
         */
        public static CalendarItemType fromValue(int v) {
            for (CalendarItemType c : CalendarItemType.values()) {
                if (c.value == v) {
                    return c;
                }
            }

            throw null;
        }
    }

    public CalendarItemBlockView(Context context) {
        super(context);
        mContext = context;
        init(null);
    }

    public CalendarItemBlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomAttributes, 0, 0);
        // The calendarItemType attribute selects the layout; with no attribute it defaults to
        // DEFAULT.
        itemType = CalendarItemType.fromValue(typedArray.getInt(R.styleable.CustomAttributes_calendarItemType, 0));
        typedArray.recycle();


        View view = null;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // NAMEDAY and IMPORTANT_DATE share one layout. DEFAULT uses the default branch.
        switch (itemType) {
            case NAMEDAY:
            case IMPORTANT_DATE:
                view =  inflater.inflate(R.layout.calendar_item_block_nameday_layout, this, true);
                break;

            case HOMEPAGE:
                view =  inflater.inflate(R.layout.calendar_item_block_homepage_layout, this, true);
                break;

            default:
                view = inflater.inflate(R.layout.calendar_item_block_layout, this, true);
                break;
        }

        // setData uses all five bound fields without null checks, so whichever layout is inflated
        // needs all of these ids.
        bindLayoutElements(view);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * A null data shows the current date; a flagResId of 0 hides the flag; hideYear is applied last
     * so it overrides the type-based year visibility.
     */
    public void setData(Context context, String data, int flagResId, boolean hideYear, boolean hideWeek) {

        // The current date is computed with the old context before any new context is stored, and
        // it is computed even when a date string is given.
        CustomCalendarDate parts = DateAndTimeUtils.getCurrentCalendarParts(mContext);

        // use the given context if there is one
        if (context != null) {
            // The new context replaces the stored one permanently and is used to parse the date
            // string.
            this.mContext = context;
        }

        if (data != null) {
            parts = DateAndTimeUtils.getCalendarParts(DateAndTimeUtils.getCalendarDateFromString(data), mContext);
        }

        // A null result leaves the texts from the previous call.
        if (parts != null) {
            dayName.setText(parts.getDayAsString());
            weekDayName.setText(parts.getWeekName());
            monthName.setText(parts.getMonthNameShort().toUpperCase());
            yearName.setText(parts.getYearAsString());
        }

        // NAMEDAY hides the year and IMPORTANT_DATE shows it, while DEFAULT and HOMEPAGE leave it
        // unchanged. For example, IMPORTANT_DATE with hideYear true shows the year here and hides
        // it again below.
        if (itemType == CalendarItemType.NAMEDAY)
            yearName.setVisibility(GONE);
        else
            if (itemType == CalendarItemType.IMPORTANT_DATE)
                yearName.setVisibility(VISIBLE);

        // A non-zero id shows the flag with that image, and 0 hides it.
        if (flagResId != 0) {
            flagIcon.setVisibility(VISIBLE);
            flagIcon.setImageResource(flagResId);
        }
        else
            flagIcon.setVisibility(GONE);

        // hide year on request, whatever the view type
        if (hideYear)
            yearName.setVisibility(GONE);

        // A false value does not restore a weekday that an earlier call hid.
        if (hideWeek)
            weekDayName.setVisibility(GONE);
    }


    /**
     * Only a difference of exactly 0 gives the red active colour. Every other value, negative ones
     * included, gives the default colours.
     */
    public void setDaysToColor(long diff) {
        if (diff == 0)
            setActiveColor();
        else
            setDefaultColor();
    }

    /**
     * Only the four texts are greyed out; the flag icon is left unchanged.
     */
    public void setDisabled() {
        dayName.setTextColor(ContextCompat.getColor(App.getContext(), R.color.disabled));
        weekDayName.setTextColor(ContextCompat.getColor(App.getContext(), R.color.disabled));
        monthName.setTextColor(ContextCompat.getColor(App.getContext(), R.color.disabled));
        yearName.setTextColor(ContextCompat.getColor(App.getContext(), R.color.disabled));
    }

    public void setActiveColor() {
        dayName.setTextColor(ContextCompat.getColor(App.getContext(), R.color.red));
        weekDayName.setTextColor(ContextCompat.getColor(App.getContext(), R.color.red));
        monthName.setTextColor(ContextCompat.getColor(App.getContext(), R.color.red));
        yearName.setTextColor(ContextCompat.getColor(App.getContext(), R.color.red));
    }

    public void setDefaultColor() {
        dayName.setTextColor(ContextCompat.getColor(App.getContext(), R.color.colorPrimary));
        weekDayName.setTextColor(ContextCompat.getColor(App.getContext(), R.color.grey));
        monthName.setTextColor(ContextCompat.getColor(App.getContext(), R.color.colorPrimary));
        yearName.setTextColor(ContextCompat.getColor(App.getContext(), R.color.grey));
    }

    private void bindLayoutElements(View view) {
        dayName = view.findViewById(R.id.cibl_day_tv);
        monthName = view.findViewById(R.id.cibl_month_name_tv);
        weekDayName = view.findViewById(R.id.cibl_weekday_name_tv);
        yearName = view.findViewById(R.id.cibl_year);
        flagIcon = view.findViewById(R.id.cibl_flagicon);
    }
}
