/*
 * Tests how name days are matched to contacts and how an edited name day is stored per calendar,
 * using the app's database after a full reset. setUp resets the app, chooses the LV calendar and
 * keeps the DBMS instance. midsummer reads the one entry for day 24 of month 6 in the current
 * calendar. celebrating runs every contact through the name-day filter for that entry and returns
 * the names that pass. Tests that need contacts call TestSupport.withContacts before adding any.
 */
package lv.welritor.jubilar.namedays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.TestSupport;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.ContactDto;
import lv.welritor.jubilar.model.NameDay;
import lv.welritor.jubilar.utils.Constants;
import lv.welritor.jubilar.utils.ContactsUtils;

@RunWith(RobolectricTestRunner.class)
public class NamedaysRulesTest {

    private DBMS dbms;

    @Before
    public void setUp() {
        // Each test starts from a reset app, and LV is chosen so that midsummer reads the LV entry
        // until a test switches the calendar.
        TestSupport.resetApp();
        PrefManager.getInstance().setStringPreference(PrefManager.CALENDAR, "LV");
        dbms = DBMS.getInstance(App.getContext());
    }

    private NameDay midsummer() {
        // The filter is null and the sort is the default. The assertion also checks that the date
        // has exactly one entry, so a save that added a duplicate row would fail here.
        List<NameDay> days = dbms.fetchNamesDaysList(24, 6, null, Constants.SORTBY.DEFAULT);
        assertEquals(1, days.size());
        return days.get(0);
    }

    private Set<String> celebrating() {
        // Collecting into a Set drops the order the sorting gives, so the assertions check only
        // which contacts match.
        return ContactsUtils.getNamedaysFilteredContactsList(ContactsUtils.fetchFullContactsList(false), List.of(midsummer()),
                dbms.getHiddenContacts(), ContactsUtils.ContactsSorting.DAYS_TO_NAMEDAY)
                .stream().map(contact -> contact.getName()).collect(Collectors.toSet());
    }

    @Test
    public void contactsMatchADaysNamesByAnyWordIgnoringLatvianLettersAndItsAdditionalNamesOnlyWhenAsked() {
        TestSupport.withContacts();
        // The test expects the upper-case second word to match. "Janiss Liepa", whose word has one
        // extra letter, must match in neither pass, and "Žanis Kalns" must match only once
        // additional names are on.
        TestSupport.addContact("Ozols JANIS", "+37120000001", null);
        TestSupport.addContact("Žanis Kalns", "+37120000002", null);
        TestSupport.addContact("Jānis", "+37120000003", null);
        TestSupport.addContact("Janiss Liepa", "+37120000004", null);

        assertEquals(Set.of("Ozols JANIS", "Jānis"), celebrating());
        // Only turning on the additional-names flag should add the contact named by an additional
        // name.
        PrefManager.getInstance().setBooleanPreference(PrefManager.FLAG_CHECK_ADDITIONAL_NAMEDAYS, true);
        assertEquals(Set.of("Ozols JANIS", "Jānis", "Žanis Kalns"), celebrating());
    }

    @Test
    public void savingADayWritesOnlyTheChosenCalendarAndKeepsOneAdditionalRow() {
        NameDay day = midsummer();
        day.setNames("Jānis, Jans");
        day.setAdditionalNames("Žanis");
        // updateNameDay reports success with true.
        assertTrue(dbms.updateNameDay(day));

        assertEquals("Jānis, Jans", midsummer().getNames());
        assertEquals("Žanis", midsummer().getAdditionalNames());
        // After the switch, the same date must read the untouched US entry, which shows that the
        // LV save wrote only the LV calendar.
        PrefManager.getInstance().setStringPreference(PrefManager.CALENDAR, "US");
        assertEquals("John", midsummer().getNames());
        assertEquals("Jack, Johnny", midsummer().getAdditionalNames());
    }

    @Test
    public void aContactGetsItsNearestNameDayWhenALaterOneComesFirst() {
        TestSupport.withContacts();
        TestSupport.addContact("Krystyna Lis", "+48120000001", null);
        // Past New Year the window comes in month order: January's day before December's.
        List<NameDay> window = List.of(nameDayIn(37, "Marian, Krystyna"), nameDayIn(3, "Nina, Krystyna"));

        // The contact's name appears on both days. The expected result is the 3-day entry, as the
        // same object rather than a copy.
        List<ContactDto> contacts = ContactsUtils.getNamedaysFilteredContactsList(ContactsUtils.fetchFullContactsList(false), window,
                dbms.getHiddenContacts(), ContactsUtils.ContactsSorting.DAYS_TO_NAMEDAY);
        assertEquals(1, contacts.size());
        assertEquals(3, contacts.get(0).getDaysToNameday());
        assertSame(window.get(1), contacts.get(0).getNameday());
    }

    @Test
    public void aDayWithoutAdditionalNamesShowsOnlyItsNamesWhenAdditionalNamesAreAsked() {
        PrefManager.getInstance().setBooleanPreference(PrefManager.FLAG_CHECK_ADDITIONAL_NAMEDAYS, true);
        // nameDayIn passes null additional names, so with the flag on the text must be just the
        // names, with no separator or placeholder added.
        NameDay day = nameDayIn(3, "Nina, Krystyna");

        assertEquals("Nina, Krystyna", day.getNameDays());
    }

    private static NameDay nameDayIn(int days, String names) {
        // The substrings assume a yyyy-MM-dd string, with characters 5–6 as the month and 8 onward
        // as the day. The day count is also passed as the first constructor argument.
        String date = TestSupport.date(0, days);
        return new NameDay(days, 0, 0, date.substring(5, 7), date.substring(8), names, null, 0, 0, 0);
    }
}
