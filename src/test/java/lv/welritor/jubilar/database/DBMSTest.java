/*
 * Tests DBMS directly against the database that resetApp prepares, with no screen involved. The
 * tests cover name-day queries steered by preferences and an important date through create, update
 * and delete. They also cover the all-years filter entry and schema upgrades that must keep hidden
 * contacts and older rows. One test checks that a failing onCreate throws. containsName is a
 * linear name lookup shared by several tests.
 */
package lv.welritor.jubilar.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.TestSupport;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.FilterDto;
import lv.welritor.jubilar.model.ImportantDate;
import lv.welritor.jubilar.model.NameDay;
import lv.welritor.jubilar.utils.Constants;

@RunWith(RobolectricTestRunner.class)
public class DBMSTest {

    /**
     * Taken from the singleton after the reset, so each test works on freshly prepared data.
     */
    private DBMS dbms;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        dbms = DBMS.getInstance(App.getContext());
    }

    @Test
    public void todaysNameDaysComeFromTheChosenCalendar() {
        assertEquals(TestSupport.calendarNamesIn(0, TestSupport.US), dbms.fetchTodaysNameDays().getNames());

        // Changing the CALENDAR preference alone changes which names fetchTodaysNameDays returns.
        // No reload call is needed between the two assertions.
        PrefManager.getInstance().setStringPreference(PrefManager.CALENDAR, "LV");
        assertEquals(TestSupport.calendarNamesIn(0, TestSupport.LV), dbms.fetchTodaysNameDays().getNames());
    }

    @Test
    public void nearestNameDaysStayWithinTheReminderPeriod() {
        // With the period set to "1", every returned entry is expected within 0 to 30 days, and at
        // least 28 of them are expected.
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
        // TestSupport.date gives yyyy-MM-dd, so substring(8) is the day, (5, 7) the month and (0,
        // 4) the year.
        ImportantDate date = new ImportantDate(0, tomorrow.substring(8), tomorrow.substring(5, 7), tomorrow.substring(0, 4),
                "Graduation", "school", 0, tomorrow, false, "US", "", "", 0, false, true, false);
        // A positive id means the row was inserted. The same id is then used to fetch, update and
        // delete it.
        long id = dbms.createImportantDate(date);
        assertTrue(id > 0);
        assertTrue(containsName(dbms.fetchNearestImportantDates(), "Graduation"));

        ImportantDate stored = dbms.fetchImportantDate(id);
        assertEquals("school", stored.getDescr());
        // The update keeps the stored id and date parts and changes only the name.
        ImportantDate renamed = new ImportantDate(id, stored.getFday(), stored.getFmonth(), stored.getFyear(), "Prom", "school", 0,
                stored.getEventDate(), false, "US", "", "", 0, false, true, false);
        assertTrue(dbms.updateImportantDate(renamed));
        assertEquals("Prom", dbms.fetchImportantDate(id).getName());

        // After delete, fetchImportantDate returns null instead of throwing.
        assertTrue(dbms.deleteImportantDate(id));
        assertFalse(containsName(dbms.fetchNearestImportantDates(), "Prom"));
        assertNull(dbms.fetchImportantDate(id));
    }

    @Test
    public void theAllYearsEntryOfTheYearFilterListsTheEventsOfEveryYear() {
        TestSupport.addEvent("Graduation", "", TestSupport.date(0, 1), false, false);
        TestSupport.addEvent("Reunion", "", TestSupport.date(-3, 1), false, false);
        // Entry 0 of the years list with its flag true is the all-years choice. Events three years
        // apart must both pass it.
        FilterDto allYears = new FilterDto(null, null, null, dbms.getImportantDatesYearsList(true).get(0), null);

        List<ImportantDate> events = dbms.fetchEvents(-1, -1, -1, allYears, false, Constants.SORTBY.DATEASC);
        assertTrue(containsName(events, "Graduation"));
        assertTrue(containsName(events, "Reunion"));
    }

    @Test
    public void upgradeKeepsHiddenContacts() {
        dbms.hideContact(7);
        // Runs the upgrade from the version just before the current one on the live database.
        // Contact 7 must still be hidden afterwards.
        dbms.onUpgrade(dbms.getWritableDatabase(), DBMS.DATABASE_VERSION - 1, DBMS.DATABASE_VERSION);

        assertEquals(List.of(7L), dbms.getHiddenContacts());
        assertTrue(dbms.fetchTodaysNameDays() != null);
    }

    @Test
    public void upgradeFromAnOlderImportantDatesTableKeepsItsDates() {
        SQLiteDatabase db = dbms.getWritableDatabase();
        // An older table without the flag_remind column, so the upgrade's backup copy fails.
        db.execSQL("DROP TABLE jbl_important_dates");
        db.execSQL("CREATE TABLE jbl_important_dates (_id integer primary key autoincrement, code text, name text, localname text, imagename text,"
                + " customimage text, created_by text, fyear text, fmonth text, fday text, lang text, flagflown integer default 0,"
                + " flagrepeat integer default 0, flagholiday integer default 0, start datetime, calendar text, photo integer default 0,"
                + " position integer default 0)");
        db.execSQL("INSERT INTO jbl_important_dates (name, fyear, fmonth, fday, calendar) VALUES ('Graduation', '2020', '06', '15', 'US')");

        // Even though the backup copy fails on the older table, the upgrade must leave exactly one
        // Graduation row.
        dbms.onUpgrade(db, DBMS.DATABASE_VERSION - 1, DBMS.DATABASE_VERSION);
        try (Cursor kept = db.rawQuery("SELECT _id FROM jbl_important_dates WHERE name = ?", new String[]{"Graduation"})) {
            assertEquals(1, kept.getCount());
        }
    }

    @Test
    public void aSchemaBuildThatFailsIsNotPassedOverAsDone() {
        // The tables exist already, so creating them again fails.
        assertThrows(SQLException.class, () -> dbms.onCreate(dbms.getWritableDatabase()));
    }

    private static boolean containsName(List<ImportantDate> dates, String name) {
        for (ImportantDate date : dates) {
            // name.equals is used so entries whose name is null are skipped without an exception.
            if (name.equals(date.getName())) {
                return true;
            }
        }
        return false;
    }
}
