package lv.welritor.jubilar.utils;

import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.CalendarEventItem;
import lv.welritor.jubilar.model.ContactDto;
import lv.welritor.jubilar.model.NameDay;

public class AppUtils {

    /**
     * The chosen calendar ("calendar", US when unset) and the secondary one when it is set, as
     * upper-case codes.
     */
    public static List<String> getCalendarsAsList() {
        List<String> calendars = new ArrayList<>();
        // Trimmed and upper-cased so it matches the calendar codes and compares equal to the
        // secondary below.
        calendars.add(PrefManager.getInstance().getPreferenceByName(PrefManager.CALENDAR, "US").trim().toUpperCase());
        String secondary = PrefManager.getInstance().getPreferenceByName(PrefManager.SECONDARY_CALENDAR, "").trim().toUpperCase();
        // A secondary equal to the primary is dropped, so the list holds one or two codes.
        if (!secondary.isEmpty() && !calendars.contains(secondary)) {
            calendars.add(secondary);
        }
        return calendars;
    }

    /**
     * The calendars as the quoted list the queries put in IN (...), e.g. 'LV','US'.
     */
    public static String getCalendarsAsString() {
        StringBuilder result = new StringBuilder();
        for (String calendar : getCalendarsAsList()) {
            if (result.length() > 0) {
                result.append(",");
            }
            result.append("'").append(calendar).append("'");
        }
        return result.toString();
    }

    public static boolean isStringEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Red for an event that is today; otherwise the given colour, or the plain text colour for -1.
     */
    public static void setDaysToViewColor(TextView view, long daysTo, int color) {
        // Today's red wins over any given colour; -1 means no colour was given.
        int colorRes = daysTo == 0 ? R.color.red : (color == -1 ? R.color.colorText : color);
        view.setTextColor(ContextCompat.getColor(App.getContext(), colorRes));
    }

    /**
     * The birthdays, name days and important dates with the reminder on that fall on the day, found
     * as the calendar screen and the name-days tab find them; contacts whose name-day reminder is
     * hidden are left out. Never null.
     */
    public static List<CalendarEventItem> fetchReminderEvents(Calendar calendar) {
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is 0-based; the queries take 1..12, so March gives 3.
        int month = calendar.get(Calendar.MONTH) + 1;
        DBMS dbms = DBMS.getInstance(App.getContext());
        List<CalendarEventItem> events = new ArrayList<>();
        List<ContactDto> contacts = ContactsUtils.fetchFullContactsList(false);

        events.addAll(ContactsUtils.filterContactsBirthdaysByMonth(day, month, contacts));

        List<NameDay> namedays = dbms.fetchNamesDaysList(day, month, null, Constants.SORTBY.DEFAULT);
        // Hidden contacts are passed in, and isHidden() is checked again below before a name-day
        // event is added.
        for (ContactDto contact : ContactsUtils.getNamedaysFilteredContactsList(contacts, namedays, dbms.getHiddenContacts(), ContactsUtils.ContactsSorting.DEFAULT)) {
            if (!contact.isHidden()) {
                events.add(new CalendarEventItem(month, Constants.CALENDAREVENTTYPE.NAMEDAY, contact, contact.getNameday(), null));
            }
        }

        // Important dates also need the year. Only those with the reminder on are kept.
        for (CalendarEventItem item : dbms.fetchCalendarEvents(day, month, calendar.get(Calendar.YEAR))) {
            if (item.getImpDate().isReminderOn()) {
                events.add(item);
            }
        }

        // Every event falls on the same day, so one count serves all of them: a calendar set to
        // tomorrow gives 1 for each.
        long daysTo = DateAndTimeUtils.getDaysToEvent(DateAndTimeUtils.getDateStringFromCalendar(calendar));
        for (CalendarEventItem item : events) {
            item.setDaysToEvent(daysTo);
        }
        return events;
    }
}
