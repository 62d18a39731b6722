/*
 * Models one day cell of a calendar grid: the cell's Calendar, its events, and selected, hidden,
 * Sunday and today flags. The Sunday and today flags are worked out once in the constructor from a
 * Gregorian copy of the date, and they do not change afterwards.
 */
package lv.welritor.jubilar.model;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import lv.welritor.jubilar.utils.DateAndTimeUtils;

public class CalendarGridDto {
    private Calendar cal;
    private GregorianCalendar gregorianCal;
    private List<CalendarEventItem> eventsList;
    private boolean isSelected = false;
    private boolean isHidden = false;

    private boolean isSunday = false;
    private boolean isToday = false;


    public CalendarGridDto(Calendar cal, List<CalendarEventItem> eventsList) {

        this.cal = cal;
        // The copy takes only the time of cal, so later changes to cal do not reach gregorianCal
        // or the flags.
        this.gregorianCal = (GregorianCalendar) GregorianCalendar.getInstance();
        this.gregorianCal.setTime(cal.getTime());
        this.eventsList = eventsList;

        if (gregorianCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
            isSunday = true;

        CustomCalendarDate now = DateAndTimeUtils.getCurrentCalendarParts(null);
        // Calendar.MONTH counts from 0 (March is 2), so 1 is added before the comparison with
        // now.getMonth(). Month, year and day must all match for isToday to be set.
        if (gregorianCal.get(Calendar.MONTH) + 1 == now.getMonth() && gregorianCal.get(Calendar.YEAR) == now.getYear() && gregorianCal.get(Calendar.DAY_OF_MONTH) == now.getDay())
            isToday = true;

    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setHidden(boolean hidden) {
        isHidden = hidden;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public Calendar getCal() {
        return cal;
    }

    public GregorianCalendar getGregorianCal() {
        return gregorianCal;
    }

    public List<CalendarEventItem> getEventsList() {
        return eventsList;
    }

    public boolean isSunday() {
        return isSunday;
    }

    public boolean isToday() {
        return isToday;
    }
}
