/*
 * Pins the date helpers to fixed cases: day differences, rejected dates, age on the birthday
 * itself, gift icons, serialization of today's calendar parts, moon-phase values and the quoted
 * calendar list built from the calendar preferences.
 */
package lv.welritor.jubilar.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.TestSupport;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.CustomCalendarDate;

@RunWith(RobolectricTestRunner.class)
public class DateAndTimeUtilsTest {

    @Test
    public void daysToEventCountWholeDaysAndGoNegativeInThePast() {
        // Offsets from today give 0, 45 and -3, and a null date counts as 0 rather than failing.
        assertEquals(0, DateAndTimeUtils.getDaysToEvent(TestSupport.date(0, 0)));
        assertEquals(45, DateAndTimeUtils.getDaysToEvent(TestSupport.date(0, 45)));
        assertEquals(-3, DateAndTimeUtils.getDaysToEvent(TestSupport.date(0, -3)));
        assertEquals(0, DateAndTimeUtils.getDaysToEvent(null));
        // Day 30 of February does not roll over into March, and a date without a year is rejected;
        // both give null.
        assertNull(DateAndTimeUtils.getCalendarDateFromString("2023-02-30"));
        assertNull(DateAndTimeUtils.getCalendarDateFromString("--03-10"));
    }

    @Test
    public void ageCountsTodaysBirthdayOnlyAsReached() {
        String born = TestSupport.date(-30, 0);
        // The date string is split at its dashes into the year, month and day that getAge
        // receives.
        String[] parts = born.split("-");
        // For a birthday falling today getAge gives 29, while getCurrentAgeInYears on the same
        // string gives 30, and on a birthday one day away it gives 29.
        assertEquals(29, DateAndTimeUtils.getAge(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
        assertEquals(30, DateAndTimeUtils.getCurrentAgeInYears(born));
        assertEquals(29, DateAndTimeUtils.getCurrentAgeInYears(TestSupport.date(-30, 1)));
        // 30 gets the big box, 45 the small one, and 31 gets no drawable at all, returned as 0.
        assertEquals(R.drawable.giftbox_big, DateAndTimeUtils.getGiftBox(30));
        assertEquals(R.drawable.giftbox, DateAndTimeUtils.getGiftBox(45));
        assertEquals(0, DateAndTimeUtils.getGiftBox(31));
    }

    @Test
    public void todaysDatePartsCanBeSerializedAndReadBack() throws Exception {
        // ObjectOutputStream needs CustomCalendarDate and every field it writes to be
        // serializable, so a field that is not would fail this test.
        CustomCalendarDate today = DateAndTimeUtils.getCurrentCalendarParts(null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(today);
        CustomCalendarDate copy = (CustomCalendarDate) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals(today.getFormattedDate(), copy.getFormattedDate());
        assertEquals(today.getYearName(), copy.getYearName());
    }

    @Test
    public void moonPhaseFollowsKnownPhases() {
        assertEquals(0, DateAndTimeUtils.moon_phase(2024, 1, 11));
        assertEquals(4, DateAndTimeUtils.moon_phase(2024, 1, 25));
        assertEquals(2, DateAndTimeUtils.moon_phase(2024, 1, 18));
        assertEquals(6, DateAndTimeUtils.moon_phase(2024, 2, 2));
    }

    @Test
    public void calendarsAreTheQuotedUpperCaseQueryList() {
        TestSupport.resetApp();
        // Right after a reset the result holds a single quoted code.
        assertEquals("'US'", AppUtils.getCalendarsAsString());
        PrefManager.getInstance().setStringPreference(PrefManager.CALENDAR, "lv");
        PrefManager.getInstance().setStringPreference(PrefManager.SECONDARY_CALENDAR, "RU");
        // Codes are upper-cased, so lv becomes LV; each is wrapped in single quotes and they are
        // joined with a comma, primary first.
        assertEquals("'LV','RU'", AppUtils.getCalendarsAsString());
    }
}
