/*
 * Opens the settings screen on freshly reset, default-filled preferences, drives it the way a user
 * would, and checks both what PrefManager stores and what each preference shows as its summary.
 * open() builds the activity and sets the controller field that fragment(), pref() and change()
 * read, so every test opens the screen before touching a preference. change() calls a preference's
 * own change listener and only then writes the value, so the screen reacts as it would to a real
 * pick, whether that is a summary update, a stored value or a recreation. The PrefManager
 * singleton and the screen's static preferences handle are both set in setUp, before any activity
 * exists.
 */
package lv.welritor.jubilar.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.TwoStatePreference;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.TestSupport;
import lv.welritor.jubilar.helpers.DataManager;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.ContactDto;
import lv.welritor.jubilar.ui.activities.SettingsActivity;
import lv.welritor.jubilar.ui.fragments.dialogs.FiltersDialogContacts;
import lv.welritor.jubilar.utils.ContactsUtils;

/**
 * The settings screen on a first-run install: its list, a change of each kind stored where the app
 * reads it, the reminder hour, the contacts source, the interface language and the orientation item.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Replaced on each open(), and after a language recreation controller.get() already returns
     * the new activity, as the language test shows.
     */
    private ActivityController<SettingsActivity> controller;
    private PrefManager prefs;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        prefs = PrefManager.getInstance();
        // The screen's own handle on the preferences file is static too.
        SettingsActivity.Companion.setPreferences(prefs.getPreferences());
        // The defaults written here are what the listing test expects, for example
        // PERIOD_BIRTHDAYS shown as 2 months.
        prefs.setDefaultValues();
        // The PROCESSINFO summary in the listing test is this exact string, so the two must change
        // together.
        prefs.setStringPreference(PrefManager.BACKGROUND_INFO, "2024/5/1 10:00");
    }

    private SettingsActivity open() {
        // setup() takes the activity through create, start and resume; the idle below then runs
        // whatever those steps posted to the main looper.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        return controller.get();
    }

    private static void idle() {
        // Robolectric's paused main looper runs posted tasks only when idled, so each helper that
        // triggers UI work calls this before anything is asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PreferenceFragment fragment() {
        // After a recreation this lookup finds the new activity's fragment, because
        // controller.get() is asked again on every call.
        return (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference pref(String key) {
        // Returns null for an unknown key, and change() would then fail with a
        // NullPointerException.
        return fragment().findPreference(key);
    }

    /**
     * What the preference does when the user picks or toggles a value: the listener, then the value.
     */
    @SuppressWarnings("unchecked")
    private void change(String key, Object value) {
        Preference preference = pref(key);
        // Mirrors the framework: a listener returning false rejects the value, so nothing is
        // written and the summary stays as it was.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            // The value must match the type: a String for lists, a Boolean for switches and a
            // Set<String> for multi-selects, or the cast throws. Any other kind of preference goes
            // through its listener alone.
            if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValue((String) value);
            } else if (preference instanceof TwoStatePreference) {
                ((TwoStatePreference) preference).setChecked((Boolean) value);
            } else if (preference instanceof MultiSelectListPreference) {
                ((MultiSelectListPreference) preference).setValues((Set<String>) value);
            }
        }
        // Lets work posted by the listener finish before the caller reads controller.get(); the
        // recreation after a language change is one such piece of work.
        idle();
    }

    /**
     * Walks the tree depth first and records leaves only, so group keys are skipped. A null
     * summary is stored as the string "null", and a duplicate key keeps the last summary seen.
     */
    private static void summaries(PreferenceGroup group, Map<String, String> into) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                summaries((PreferenceGroup) preference, into);
            } else {
                into.put(preference.getKey(), String.valueOf(preference.getSummary()));
            }
        }
    }

    @Test
    public void listsEveryPreferenceWithItsSummaryAndTheVersion() {
        SettingsActivity activity = open();

        assertEquals("Settings", activity.getSupportActionBar().getTitle());
        // Map.equals ignores order, and TreeMaps make a failing assertion print both maps sorted
        // by key, so the entry that differs is easy to find.
        Map<String, String> expected = new TreeMap<>();
        expected.put("interfacelang", "English");
        expected.put("calendar", "USA");
        expected.put("secondary_calendar", "Not selected");
        expected.put("startuptab", "Nearest birthdays");
        expected.put("SHOW_NAMEDAYS_TAB_IN_HOMESCREEN", "On");
        expected.put("ContactsFilterCondition", "All contacts");
        expected.put("SHOW_HIDDEN_CONTACTS", "Off");
        expected.put("PERIOD_BIRTHDAYS", "2 months");
        expected.put("PERIOD_IMPORTANT_DATES", "2 months");
        expected.put("hideoldimpdates", "On");
        expected.put("HIDE_NOT_ALARMED_EVENTS", "Off");
        expected.put("checkadditionalnamedays", "Off");
        expected.put("SHOW_BIRTHDAYS_IN_CALENDAR", "Off");
        expected.put("SHOW_NAMEDAYS_IN_CALENDAR", "Off");
        expected.put("reminderalert", "On");
        expected.put("alerttime", "07:00");
        expected.put("displaymode", "Notification");
        expected.put("mode_repeat", "0, 1");
        expected.put("reminderperiod", "2 months");
        expected.put("alertnamedays", "Off");
        expected.put("WIDGET_BACKGROUND", "Theme 1");
        expected.put("HIDE_WIDGETS_HEADERS", "Off");
        expected.put("VERSIONNR", "3.0.11");
        expected.put("PROCESSINFO", "2024/5/1 10:00");
        Map<String, String> shown = new TreeMap<>();
        summaries(fragment().getPreferenceScreen(), shown);
        assertEquals(expected, shown);
        // Opening the screen keeps what the first run stored.
        assertTrue(prefs.getBooleanPreferenceByName(PrefManager.SHOW_NAMEDAYS_TAB_IN_HOMESCREEN, false));
        assertEquals("3.0.11", prefs.getPreferenceByName(PrefManager.APP_VERSION, ""));
    }

    @Test
    public void eachKindOfPreferenceIsStoredWithTheTypeItsReadersUse() {
        open();
        // One change per storage kind: a switch stored as a boolean, a list value stored as a
        // string and a multi-select stored as a string set.
        change("SHOW_NAMEDAYS_TAB_IN_HOMESCREEN", false);
        change("reminderalert", false);
        change("PERIOD_IMPORTANT_DATES", "6");
        change("mode_repeat", Set.of("1"));

        assertFalse(prefs.getBooleanPreferenceByName(PrefManager.SHOW_NAMEDAYS_TAB_IN_HOMESCREEN, true));
        assertEquals("Off", pref("SHOW_NAMEDAYS_TAB_IN_HOMESCREEN").getSummary());
        assertFalse(prefs.getBooleanPreferenceByName(PrefManager.IS_REMINDER_ON, true));
        // The list value stays the string "6" in storage and is shown as 6 months.
        assertEquals("6", prefs.getPreferenceByName(PrefManager.PERIOD_IMPORTANT_DATES, ""));
        assertEquals("6 months", pref("PERIOD_IMPORTANT_DATES").getSummary());
        assertEquals(Set.of("1"), prefs.getStringSetPreferenceByName(PrefManager.REMINDER_REPEAT_MODE, null));
        // A multi-select's summary lists its values; the default set read "0, 1", this one just
        // "1".
        assertEquals("1", pref("mode_repeat").getSummary());

        // Reopened, the screen shows what was stored.
        controller.destroy();
        // A fresh activity builds new preference objects, so the summaries below can only come
        // from storage.
        open();
        assertEquals("Off", pref("reminderalert").getSummary());
        assertEquals("6 months", pref("PERIOD_IMPORTANT_DATES").getSummary());
    }

    @Test
    public void aNewReminderHourIsStoredAsTheUnpaddedHourTheReminderCompares() {
        // Seeds a last-call marker so that its reset to "-1" after the change can be seen.
        prefs.setStringPreference(PrefManager.LAST_REMINDER_CALL_DATE_AND_HOUR, "2024/5/1 09");
        open();
        // The list value is the bare hour string; the summary pads it to 09:00.
        change("alerttime", "9");

        // BackgroundProcess fires when the stored hour equals String.valueOf(the current hour).
        assertEquals(String.valueOf(9), prefs.getPreferenceByName(PrefManager.REMINDER_TIME, ""));
        assertEquals("09:00", pref("alerttime").getSummary());
        // So it can fire again within this hour.
        assertEquals("-1", prefs.getPreferenceByName(PrefManager.LAST_REMINDER_CALL_DATE_AND_HOUR, ""));
    }

    private static List<String> birthdaysList() {
        // Names in the order returned, so the assertions check order as well as membership.
        return ContactsUtils.fetchFullContactsList(true).stream().map(ContactDto::getName).collect(Collectors.toList());
    }

    /**
     * Opens the source dialog through the preference's click listener, then picks an entry through
     * TestSupport. An empty code means all contacts, as the summary asserted afterwards shows.
     */
    private void chooseSource(String code) {
        Preference source = pref("ContactsFilterCondition");
        source.getOnPreferenceClickListener().onPreferenceClick(source);
        FiltersDialogContacts dialog = TestSupport.dialog(controller.get(), FiltersDialogContacts.TAG);
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.fdc_clear_btn).getVisibility());
        TestSupport.chooseSource(dialog, code);
    }

    @Test
    public void aNewContactsSourceFiltersTheBirthdaysList() {
        // The two contacts belong to accounts of different types, so filtering by one type leaves
        // exactly one of them.
        TestSupport.withContacts();
        TestSupport.addAccountContact("Gatis Egle", "com.google");
        TestSupport.addAccountContact("Olga Priede", "org.other");
        assertEquals(List.of("Gatis Egle", "Olga Priede"), birthdaysList());
        open();

        chooseSource("com.google");
        // The chosen account type is stored and shown as it is, and the birthdays list is filtered
        // at once, without reopening anything.
        assertEquals("com.google", prefs.getPreferenceByName(PrefManager.CONTACTS_FILTER, ""));
        assertEquals("com.google", pref("ContactsFilterCondition").getSummary());
        assertEquals(List.of("Gatis Egle"), birthdaysList());

        chooseSource("");
        assertEquals("All contacts", pref("ContactsFilterCondition").getSummary());
        assertEquals(List.of("Gatis Egle", "Olga Priede"), birthdaysList());
    }

    @Test
    public void switchingTheLanguageRecreatesTheScreenInThatLanguage() {
        SettingsActivity before = open();
        // The listener recreates the activity; before keeps the old instance so that assertNotSame
        // can prove a new one was built.
        change("interfacelang", "LV");
        SettingsActivity after = controller.get();

        assertNotSame(before, after);
        assertEquals("LV", prefs.getPreferenceByName(PrefManager.INTERFACE_LANG, ""));
        // The title, the preference title and the summaries, the calendar summary among them, all
        // come from the Latvian resources after the recreation.
        assertEquals("Iestatījumi", after.getSupportActionBar().getTitle());
        assertEquals("Saskarnes valoda", pref("interfacelang").getTitle());
        assertEquals("Latviešu", pref("interfacelang").getSummary());
        assertEquals("ASV", pref("calendar").getSummary());

        change("interfacelang", "RU");
        assertEquals("Настройки", controller.get().getSupportActionBar().getTitle());
    }

    /**
     * Sets the rotation the display reports, inflates the options menu into a RoboMenu and selects
     * the orientation item, then returns the orientation the activity requests.
     */
    private int rotateFrom(int displayRotation) {
        SettingsActivity activity = controller.get();
        shadowOf(((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(displayRotation);
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.sm_orientation));
        return activity.getRequestedOrientation();
    }

    @Test
    public void theOrientationItemTurnsTheScreen() {
        open();
        // Rotations 0 and 180 give landscape and rotations 90 and 270 give portrait, so the item
        // asks for the opposite of the orientation the current rotation implies.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, rotateFrom(Surface.ROTATION_0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, rotateFrom(Surface.ROTATION_90));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, rotateFrom(Surface.ROTATION_270));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, rotateFrom(Surface.ROTATION_180));
    }

    @Test
    public void leavingTheScreenDropsTheCachedListsSoTheyReloadWithTheNewSettings() {
        open();
        // Both caches hold empty, non-null lists, so the nulls asserted afterwards can only come
        // from the screen clearing them while it goes through pause, stop and destroy.
        DataManager.getInstance().setFullContactsList(List.of());
        DataManager.getInstance().setNearestImportantDatesList(List.of());
        controller.pause().stop().destroy();

        assertNull(DataManager.getInstance().getFullContactsList());
        assertNull(DataManager.getInstance().getNearestImportantDatesList());
    }
}
