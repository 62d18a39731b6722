/*
 * Seeds the contacts provider with four contacts, three with birthdays at set offsets and one
 * without. It checks the full list, a single birthday lookup, the day count after a birthday
 * change, the nearest-birthday filter and the read without contacts permission.
 */
package lv.welritor.jubilar.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import lv.welritor.jubilar.TestSupport;
import lv.welritor.jubilar.helpers.ContactsHelper;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.ContactDto;

@RunWith(RobolectricTestRunner.class)
public class ContactsUtilsTest {

    @Before
    public void setUp() {
        TestSupport.resetApp();
        TestSupport.withContacts();
        // The assertions treat date(-30, 0) as a birthday falling today on which Anna turns 30,
        // and date(-41, 20) as Karlis turning 41 in 20 days. Peteris, at 100 days, is the contact
        // left outside the two-month window used below.
        TestSupport.addContact("Anna Berzina", "+37120000001", TestSupport.date(-30, 0));
        TestSupport.addContact("Karlis Ozols", "+37120000002", TestSupport.date(-41, 20));
        TestSupport.addContact("Peteris Liepa", "+37120000003", TestSupport.date(-25, 100));
        TestSupport.addContact("Zane Kalna", "+37120000004", null);
    }

    @Test
    public void contactsComeWithTheirBirthdays() {
        List<ContactDto> contacts = ContactsUtils.fetchFullContactsList(true);

        // The contact without a birthday is still counted.
        assertEquals(4, contacts.size());
        assertEquals("Anna Berzina", contacts.get(0).getName());
        assertEquals(TestSupport.date(-30, 0), contacts.get(0).getBirthday());
    }

    @Test
    public void theContactsHelperFetchesAContactsBirthday() {
        long anna = ContactsUtils.fetchFullContactsList(true).get(0).getId();

        // The helper takes the contact id as a string.
        assertEquals(TestSupport.date(-30, 0), ContactsHelper.getInstance().fetchContactBirthday(String.valueOf(anna)));
    }

    @Test
    public void aChangedBirthdayCountsTheDaysToItself() {
        ContactDto anna = ContactsUtils.fetchFullContactsList(true).get(0);
        // Setting a birthday recomputes the day count: a birthday 10 days ahead gives 10.
        anna.setBirthday(TestSupport.date(-30, 10));

        assertEquals(10, anna.getDaysToBirthday());
    }

    @Test
    public void nearestBirthdaysAreWithinThePeriodSoonestFirst() {
        // With a period of 2 the result is Anna at 0 days and Karlis at 20, soonest first. Peteris
        // at 100 days and Zane, who has no birthday, are left out.
        PrefManager.getInstance().setStringPreference(PrefManager.PERIOD_BIRTHDAYS, "2");
        List<ContactDto> nearest = ContactsUtils.fetchNearestBirthdaysNew(ContactsUtils.fetchFullContactsList(true));

        assertEquals(2, nearest.size());
        assertEquals("Anna Berzina", nearest.get(0).getName());
        assertEquals(0, nearest.get(0).getDaysToBirthday());
        assertEquals(30, nearest.get(0).getTurns());
        assertEquals("Karlis Ozols", nearest.get(1).getName());
        assertEquals(20, nearest.get(1).getDaysToBirthday());
        assertEquals(41, nearest.get(1).getTurns());
    }

    @Test
    public void withoutPermissionNoContactsAreRead() {
        TestSupport.resetApp();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);

        assertNull(ContactsUtils.fetchFullContactsList(false));
    }
}
