package lv.welritor.jubilar.utils;

import android.content.Context;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.model.AutoCompleteDto;
import lv.welritor.jubilar.model.CustomCalendarDate;

/**
 * Date helpers. Dates travel as "yyyy-MM-dd" strings; the months of CustomCalendarDate are
 * 1-based.
 */
public class DateAndTimeUtils {

    /**
     * One pattern serves both parsing and formatting, so strings round-trip unchanged.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Returns null when the string is null or not a real yyyy-MM-dd date.
     */
    public static Calendar getCalendarDateFromString(String date) {
        Date parsed = getDateFromString(date);
        if (parsed == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parsed);
        return calendar;
    }

    public static Date getDateFromString(String date) {
        if (date == null) {
            return null;
        }
        // A new formatter each call, because SimpleDateFormat is not thread-safe and cannot be
        // shared.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        // Non-lenient: "2026-02-30" is refused instead of rolling over to March 2.
        format.setLenient(false);
        try {
            return format.parse(date.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static String getDateStringFromCalendar(Calendar calendar) {
        // The calendar must not be null; the result keeps only the date, not the time.
        return new SimpleDateFormat(DATE_FORMAT).format(calendar.getTime());
    }

    public static String getCalendarDateAsString(Calendar calendar, SimpleDateFormat format) {
        return format.format(calendar.getTime());
    }

    public static boolean isDateValid(String date) {
        return isFormattedDateValid(date, DATE_FORMAT);
    }

    public static boolean isFormattedDateValid(String date, String pattern) {
        if (date == null) {
            return false;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            // Unlike getDateFromString this does not trim, so " 2026-01-05" fails here but parses
            // there.
            format.parse(date);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Whole days from today to the date: 0 today, negative when the date has passed. A null or
     * unreadable date gives 0.
     */
    public static long getDaysToEvent(String date) {
        Calendar event = getCalendarDateFromString(date);
        if (event == null) {
            return 0;
        }
        // Today is re-parsed from its own string so both sides sit at midnight, and time of day
        // cannot shift the count.
        Calendar today = getCalendarDateFromString(getTodayDateAsStringShort());
        // Whole days only: the rounding absorbs a daylight-saving hour between the two midnights.
        return Math.round((event.getTimeInMillis() - today.getTimeInMillis()) / (double) TimeUnit.DAYS.toMillis(1));
    }

    public static long getDaysToEventFromToday(String date) {
        return getDaysToEvent(date);
    }

    public static String getDaysToEventAsString(String date, Context context) {
        return FormattingUtils.getDaysTo(getDaysToEvent(date));
    }

    public static String convertDaysToToString(long days) {
        return FormattingUtils.getDaysTo(days);
    }

    public static String getTodayDateAsStringShort() {
        return new SimpleDateFormat(DATE_FORMAT).format(new Date());
    }

    public static String getTodayDateInline() {
        return getFormattedDate(new Date());
    }

    /**
     * The date in the interface language's long form, e.g. "December 12, 2026".
     */
    public static String getFormattedDate(Date date) {
        return DateFormat.getDateInstance(DateFormat.LONG, SystemUtils.getCurrentLocale(App.getContext())).format(date);
    }

    public static String getDayAndMonth(Date date) {
        return new SimpleDateFormat("d MMMM", SystemUtils.getCurrentLocale(App.getContext())).format(date);
    }

    public static CustomCalendarDate getCurrentCalendarParts(Context context) {
        return getCalendarParts(Calendar.getInstance(), context);
    }

    /**
     * Returns null for a null calendar.
     */
    public static CustomCalendarDate getCalendarParts(Calendar calendar, Context context) {
        if (calendar == null) {
            return null;
        }
        // The month is turned 1-based, matching CustomCalendarDate.
        return new CustomCalendarDate(context, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.YEAR), calendar.getTime());
    }

    public static CustomCalendarDate getDateParts(Calendar calendar) {
        return getCalendarParts(calendar, null);
    }

    /**
     * Full years before today: a birthday that falls today is not counted yet, so that
     * ContactDto.getTurns() (age + 1) is the age reached on the coming birthday, today's included.
     */
    public static int getAge(int year, int month, int day) {
        return fullYears(year, month, day, false);
    }

    /**
     * Full years on today's date, a birthday that falls today included; 0 for an unreadable date.
     */
    public static int getCurrentAgeInYears(String birthday) {
        Calendar birth = getCalendarDateFromString(birthday);
        if (birth == null) {
            return 0;
        }
        return fullYears(birth.get(Calendar.YEAR), birth.get(Calendar.MONTH) + 1, birth.get(Calendar.DAY_OF_MONTH), true);
    }

    private static int fullYears(int year, int month, int day, boolean countToday) {
        Calendar today = Calendar.getInstance();
        int todayMonth = today.get(Calendar.MONTH) + 1;
        int todayDay = today.get(Calendar.DAY_OF_MONTH);
        // Example: born 1990-06-15 and today is 2026-06-15. Without countToday the birthday counts
        // as ahead, giving 35; with it the result is 36.
        boolean birthdayAhead = month > todayMonth || (month == todayMonth && (countToday ? day > todayDay : day >= todayDay));
        return today.get(Calendar.YEAR) - year - (birthdayAhead ? 1 : 0);
    }

    public static String getCurrentAgeAsString(String birthday, Context context) {
        int age = getCurrentAgeInYears(birthday);
        // Only exactly 1 takes the singular; 0 reads "0 years".
        return age + " " + context.getResources().getString(age == 1 ? R.string.year : R.string.years);
    }

    /**
     * The gift drawable for a jubilee age (every fifth year, a bigger one every tenth), 0 for any
     * other age.
     */
    public static int getGiftBox(int turns) {
        // 25 gives giftbox, 30 gives giftbox_big, and 0, negative values and 27 give 0.
        if (turns <= 0 || turns % 5 != 0) {
            return 0;
        }
        return turns % 10 == 0 ? R.drawable.giftbox_big : R.drawable.giftbox;
    }

    /**
     * The twelve months with the codes "01".."12" the month filter puts in the query.
     */
    public static List<AutoCompleteDto> getMonthsACList() {
        List<AutoCompleteDto> months = new ArrayList<>();
        String[] names = DateFormatSymbols.getInstance(SystemUtils.getCurrentLocale(App.getContext())).getMonths();
        // Stops at 12 because getMonths() returns a thirteenth entry, which is empty in the
        // Gregorian calendar.
        for (int i = 0; i < 12; i++) {
            // The value is 1..12 and the code zero-padded, e.g. 3 becomes "03".
            months.add(new AutoCompleteDto<>(i + 1, String.format("%02d", i + 1), names[i], null));
        }
        return months;
    }

    /**
     * The moon's phase on a day as 0..7 (0 new moon, 2 first quarter, 4 full moon, 6 last
     * quarter), the suffix of the ic_moon_N drawables and mn_N strings. The month is 1-based.
     */
    public static int moon_phase(int year, int month, int day) {
        Calendar date = Calendar.getInstance();
        // clear() drops the current time and milliseconds, so the millis depend only on the fields
        // set next.
        date.clear();
        // The phase is sampled at local noon, the middle of the day.
        date.set(year, month - 1, day, 12, 0);
        Calendar newMoon = Calendar.getInstance();
        newMoon.clear();
        // The new moon the age is counted from, set in the same default time zone as the date so
        // the zone offset cancels.
        newMoon.set(2000, Calendar.JANUARY, 6, 18, 14);
        // Mean length of the lunar cycle in days.
        double synodicMonth = 29.530588853;
        double age = ((date.getTimeInMillis() - newMoon.getTimeInMillis()) / (double) TimeUnit.DAYS.toMillis(1)) % synodicMonth;
        // Java's % keeps the dividend's sign, so dates before the reference give a negative age.
        // Adding one cycle brings it into 0..29.53.
        if (age < 0) {
            age += synodicMonth;
        }
        // Example: an age of 14.77 days gives 14.77 / 29.53 * 8 = 4.0, phase 4. An age near 29.5
        // rounds to 8, which % 8 wraps to 0, a new moon.
        return (int) Math.round(age / synodicMonth * 8) % 8;
    }
}
