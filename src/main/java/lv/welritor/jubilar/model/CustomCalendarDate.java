/*
 * Describes one date for display: the day, month and year numbers as passed in, plus a Date and a
 * Calendar. The Date and Calendar supply locale-aware names, leap-year, week and day-of-year
 * values. The numbers and mDate are stored separately and are not checked against each other. The
 * context, falling back to the application context, supplies the locale and string resources. It
 * is not serialized and is restored from the application context on deserialization.
 */
package lv.welritor.jubilar.model;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.utils.DateAndTimeUtils;
import lv.welritor.jubilar.utils.SystemUtils;

/**
 * CustomCalendarDate holds information about a date:
 * day, month, year
 */
public class CustomCalendarDate implements Serializable {

    private int day;
    private int month;
    private int year;
    private int nextYear;

    private Date mDate;
    private Calendar mCalendar;
    private transient Context context;

    public CustomCalendarDate(Context context, int day, int month, int year, Date mDate) {

        this.day = day;
        this.month = month;
        this.year = year;
        this.nextYear = year + 1;
        this.mDate = mDate;
        this.context = context == null ? App.getContext() : context;
        // When mDate is null, the calendar keeps the current time. The calendar-based values then
        // describe today, while the name getters return "".
        mCalendar = Calendar.getInstance();

        if (mDate != null) {
            mCalendar.setTime(mDate);
        }

    }

    /**
     * The context is not serialized; a copy read back uses the application context.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        context = App.getContext();
    }

    public int getDay() {
        return day;
    }

    public long getTimeInMillis() {
        return mCalendar.getTimeInMillis();
    }

    public int getMonth() {
        return month;
    }

    public int getYear() {
        return year;
    }

    public String getDayAsString() {
        // Zero-padded to two digits, so 7 becomes "07".
        return String.format("%02d", day);
    }

    public String getMonthAsString() {
        return String.format("%02d", month);
    }

    public String getYearAsString() {
        return String.valueOf(year);
    }

    public String getFormattedDate() {
        return mDate != null ? DateAndTimeUtils.getFormattedDate(mDate) : "";
    }


    /**
     * Return date yyyy-MM-dd.
     *
     * @return date as string in format yyyy-MM-dd
     */
    public String getDateAsString() {
        // Month and day are zero-padded: year 2024, month 3 and day 7 give "2024-03-07".
        return year + "-" + String.format("%02d", month) + "-" + String.format("%02d", day);
    }

    public String getMonthName() {
        return mDate != null ? new SimpleDateFormat("MMMM", SystemUtils.getCurrentLocale(context)).format(mDate) : "";
    }

    public String getMonthNameShort() {
        return mDate != null ? new SimpleDateFormat("MMM", SystemUtils.getCurrentLocale(context)).format(mDate) : "";
    }

    public String getWeekName() {

        if (mDate != null) {
            try {
                return new SimpleDateFormat("EEEE", SystemUtils.getCurrentLocale(context)).format(mDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public String getYearName() {

        String yearType = context.getResources().getString(R.string.ordinaryyear);
        // A year has 366 days only when it is a leap year, such as 2024, so the leap-year string
        // is chosen then.
        if (mCalendar != null && mCalendar.getActualMaximum(Calendar.DAY_OF_YEAR) >= 366) {
            yearType = context.getResources().getString(R.string.leapyear);
        }

        return yearType;

    }

    public int getDayOfYear() {

        if (mCalendar != null) {
            return mCalendar.get(Calendar.DAY_OF_YEAR);
        }
        return 0;
    }

    public int getWeekOfYear() {

        if (mCalendar != null) {
            return mCalendar.get(Calendar.WEEK_OF_YEAR);
        }
        return 0;
    }

    public int getDaysInYear() {

        if (mCalendar != null) {
            return mCalendar.getActualMaximum(Calendar.DAY_OF_YEAR);
        }
        return 0;
    }

    public String getDaysToNewYearAsString() {

        int daysToNewYear = 0;
        if (mCalendar != null) {
            // Counts the days left after the current one: December 30 in a 365-day year gives 365
            // - 364 = 1.
            daysToNewYear = mCalendar.getActualMaximum(Calendar.DAY_OF_YEAR) - mCalendar.get(Calendar.DAY_OF_YEAR);
        }
        // Only counts above 1 use the plural string; both 1 and 0 use the singular one.
        return daysToNewYear > 1 ? String.valueOf(daysToNewYear) + " " + context.getResources().getString(R.string.system_days) :
                String.valueOf(daysToNewYear) + " " + context.getResources().getString(R.string.system_day);

    }

    public int getNextYear() {
        return nextYear;
    }

    public String getNextYearAsString() {
        return String.valueOf(nextYear);
    }

    public Calendar getmCalendar() {
        return mCalendar;
    }
}
