package lv.welritor.jubilar.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.TestSupport;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.ImportantDate;
import lv.welritor.jubilar.model.NameDay;

@RunWith(RobolectricTestRunner.class)
public class DBMSTest {

    private DBMS dbms;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        dbms = DBMS.getInstance(App.getContext());
    }

    @Test
    public void todaysNameDaysComeFromTheChosenCalendar() {
        assertEquals(TestSupport.calendarNamesIn(0, TestSupport.US), dbms.fetchTodaysNameDays().getNames());

        PrefManager.getInstance().setStringPreference(PrefManager.CALENDAR, "LV");
        assertEquals(TestSupport.calendarNamesIn(0, TestSupport.LV), dbms.fetchTodaysNameDays().getNames());
    }

    @Test
    public void nearestNameDaysStayWithinTheReminderPeriod() {
        PrefManager.getInstance().setStringPreference(PrefManager.REMINDER_PERIOD, "1");
        List<NameDay> nameDays = dbms.fetchNearestNameDays();

        assertTrue(nameDays.size() >= 28);
        for (NameDay nameDay : nameDays) {
            assertTrue(nameDay.getDaysToEvent() >= 0 && nameDay.getDaysToEvent() <= 30);
        }
    }

    @Test
    public void importantDateIsCreatedUpdatedAndDeleted() {
        String tomorrow = TestSupport.date(0, 1);
        ImportantDate date = new ImportantDate(0, tomorrow.substring(8), tomorrow.substring(5, 7), tomorrow.substring(0, 4),
                "Graduation", "school", 0, tomorrow, false, "US", "", "", 0, false, true, false);
        long id = dbms.createImportantDate(date);
        assertTrue(id > 0);
        assertTrue(containsName(dbms.fetchNearestImportantDates(), "Graduation"));

        ImportantDate stored = dbms.fetchImportantDate(id);
        assertEquals("school", stored.getDescr());
        ImportantDate renamed = new ImportantDate(id, stored.getFday(), stored.getFmonth(), stored.getFyear(), "Prom", "school", 0,
                stored.getEventDate(), false, "US", "", "", 0, false, true, false);
        assertTrue(dbms.updateImportantDate(renamed));
        assertEquals("Prom", dbms.fetchImportantDate(id).getName());

        assertTrue(dbms.deleteImportantDate(id));
        assertFalse(containsName(dbms.fetchNearestImportantDates(), "Prom"));
        assertNull(dbms.fetchImportantDate(id));
    }

    @Test
    public void upgradeKeepsHiddenContacts() {
        dbms.hideContact(7);
        dbms.onUpgrade(dbms.getWritableDatabase(), DBMS.DATABASE_VERSION - 1, DBMS.DATABASE_VERSION);

        assertEquals(List.of(7L), dbms.getHiddenContacts());
        assertTrue(dbms.fetchTodaysNameDays() != null);
    }

    private static boolean containsName(List<ImportantDate> dates, String name) {
        for (ImportantDate date : dates) {
            if (name.equals(date.getName())) {
                return true;
            }
        }
        return false;
    }
}
