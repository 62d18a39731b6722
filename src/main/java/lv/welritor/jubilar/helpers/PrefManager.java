/*
 * Gives the app one shared access point to its private preference file, with typed getters and
 * setters keyed by the string constants declared here. The singleton opens the file and a single
 * editor the first time it is created, through App.getContext. Each setter writes through that
 * editor and applies at once. clearAllPreferences, setDefaultValues and
 * changePreferencesByCalendar build on the setters: they reset the listed keys, write a starting
 * set of values, or adjust language and name-day settings to a chosen calendar, the last also
 * setting RECREATE_SETTINGS.
 */
package lv.welritor.jubilar.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;

public class PrefManager {
    /**
     * Name of the preference file opened below; it is also passed to PreferenceManager in
     * changePreferencesByCalendar.
     */
    public static String APP_PREFERENCES = "JUBILAR_PREFERENCES";

    // layout settings
    public static final String CONTACTS_FILTER = "ContactsFilterCondition";
    /**
     * Each constant's value is the key stored on the device, so changing a value leaves settings
     * saved under the old key unreachable.
     */
    public static final String SHOW_HIDDEN_CONTACTS = "SHOW_HIDDEN_CONTACTS";
    public static final String WIDGET_BACKGROUND = "WIDGET_BACKGROUND";
    public static final String HIDE_NOT_ALARMED_EVENTS = "HIDE_NOT_ALARMED_EVENTS";

    public static final String HIDE_WIDGETS_HEADERS = "HIDE_WIDGETS_HEADERS";
    public static final String FLAG_HIDE_TODAY_INFOBAR = "hidetodayinfobar";

    public static final String INTERFACE_LANG = "interfacelang";
    public static final String CALENDAR = "calendar";
    public static final String SECONDARY_CALENDAR = "secondary_calendar";
    public static final String STARTUP_TAB = "startuptab";
    public static final String PERIOD_BIRTHDAYS = "PERIOD_BIRTHDAYS";
    public static final String PERIOD_IMPORTANT_DATES = "PERIOD_IMPORTANT_DATES";

    public static final String HIDE_PASSED_EVENTS = "hideoldimpdates";
    public static final String FLAG_REMIND_ABOUT_NAMEDAYS = "alertnamedays";
    public static final String FLAG_CHECK_ADDITIONAL_NAMEDAYS = "checkadditionalnamedays";
    public static final String SHOW_NAMEDAYS_TAB_IN_HOMESCREEN = "SHOW_NAMEDAYS_TAB_IN_HOMESCREEN";
    public static final String SHOW_NAMEDAYS_IN_CALENDAR = "SHOW_NAMEDAYS_IN_CALENDAR";
    public static final String SHOW_BIRTHDAYS_IN_CALENDAR = "SHOW_BIRTHDAYS_IN_CALENDAR";

    // notifications
    public static final String IS_REMINDER_ON = "reminderalert";
    public static final String REMINDER_TIME = "alerttime";
    public static final String REMINDER_DISPLAY_MODE = "displaymode";
    public static final String REMINDER_REPEAT_MODE = "mode_repeat";
    public static final String REMINDER_PERIOD = "reminderperiod";

    /**
     * Stored last-run markers for reminders and widgets; only LAST_REMINDER_CALL_DATE_AND_HOUR is
     * among the keys clearAllPreferences removes.
     */
    public static final String LAST_REMINDER_CALL_DATE_AND_HOUR = "LAST_REMINDER_CALL_DATE_AND_HOUR";
    public static final String LAST_REMINDER_CALL_TIMESTAMP = "LAST_REMINDER_CALL_TIMESTAMP";
    public static final String LAST_WIDGET_UPDATE_HOUR = "LAST_WIDGET_UPDATE_HOUR";
    public static final String LAST_WIDGET_UPDATE_TIMESTAMP = "LAST_WIDGET_UPDATE_TIMESTAMP";

    // app info holders
    public static final String APP_VERSION = "VERSIONNR";
    public static final String DATABASE_VERSION = "DATABASE_VERSION";
    public static final String RECREATE_SETTINGS = "RECREATE_SETTINGS";
    public static final String BACKGROUND_INFO = "PROCESSINFO";

    public static final String FIRST_INSTALLATION = "FIRSTINSTALLATION";
    public static final String ADS_BLOCKED_FLAG = "ADS_BLOCKED_FLAG";

    public static final String WEEKDAY_FROM_MONDAY_FLAG = "WEEKDAY_START";

    private static PrefManager instance;

    /**
     * Set up when the singleton is constructed, so App.getContext must already return a context by
     * the first getInstance call; all setters share this one editor.
     */
    private SharedPreferences preferences = App.getContext().getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    private SharedPreferences.Editor editor = preferences.edit();

    public static synchronized PrefManager getInstance() {
        if (instance == null) {
            instance = new PrefManager();
        }
        return instance;
    }

    private PrefManager() {
        setPreferences(preferences);
        setEditor(editor);
    }

    private void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    private void setEditor(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    /**
     * A stored empty string counts as unset: with "" saved under the key and a default of "EN",
     * the result is "EN".
     */
    public String getPreferenceByName(String name, String defaultValue) {
        String result = preferences.getString(name, defaultValue);
        if (!result.equals("")) {
            return result;
        } else {
            return defaultValue;
        }
    }

    public Set<String> getStringSetPreferenceByName(String name, String defaultValue) {
        // Returns null when the key has no stored set.
        return preferences.getStringSet(name, null);
    }

    public boolean getBooleanPreferenceByName(String name, boolean defaultValue) {
        return preferences.getBoolean(name, defaultValue);
    }

    public void setStringPreference(String name, String val) {
        // overwrite with a placeholder first, then store the actual value
        editor.putString(name, "NULL");
        editor.putString(name, val);
        // apply updates the in-memory values at once and writes the file in the background, so a
        // read right after this sees val.
        editor.apply();
    }

    public void setStringSetPreference(String name, Set<String> val) {
        editor.putStringSet(name, null);
        editor.putStringSet(name, val);
        editor.apply();
    }

    /**
     * putBoolean unboxes the Boolean, so a null val throws NullPointerException.
     */
    public void setBooleanPreference(String name, Boolean val) {
        editor.putBoolean(name, val);
        editor.apply();
    }

    /**
     * Each call removes one key and saves it on its own, so clearAllPreferences saves once per
     * key.
     */
    private void removePreference(String name) {
        editor.remove(name);
        editor.apply();
        editor.commit();
    }

    /**
     * Only the keys listed here are removed; SHOW_HIDDEN_CONTACTS, WIDGET_BACKGROUND,
     * HIDE_NOT_ALARMED_EVENTS, RECREATE_SETTINGS and the other reminder and widget timestamps keep
     * their values.
     */
    public void clearAllPreferences() {
        // remove all app's preferences
        removePreference(PrefManager.INTERFACE_LANG);
        removePreference(PrefManager.CALENDAR);
        removePreference(PrefManager.SECONDARY_CALENDAR);
        removePreference(PrefManager.STARTUP_TAB);
        removePreference(PrefManager.FLAG_HIDE_TODAY_INFOBAR);
        removePreference(PrefManager.CONTACTS_FILTER);
        removePreference(PrefManager.IS_REMINDER_ON);
        removePreference(PrefManager.REMINDER_DISPLAY_MODE);
        removePreference(PrefManager.REMINDER_TIME);
        removePreference(PrefManager.REMINDER_REPEAT_MODE);
        removePreference(PrefManager.SHOW_NAMEDAYS_TAB_IN_HOMESCREEN);
        removePreference(PrefManager.FLAG_REMIND_ABOUT_NAMEDAYS);
        removePreference(PrefManager.FLAG_CHECK_ADDITIONAL_NAMEDAYS);
        removePreference(PrefManager.REMINDER_PERIOD);
        removePreference(PrefManager.PERIOD_BIRTHDAYS);
        removePreference(PrefManager.PERIOD_IMPORTANT_DATES);
        removePreference(PrefManager.HIDE_PASSED_EVENTS);
        removePreference(PrefManager.APP_VERSION);
        removePreference(PrefManager.BACKGROUND_INFO);
        removePreference(PrefManager.LAST_REMINDER_CALL_DATE_AND_HOUR);
        removePreference(PrefManager.DATABASE_VERSION);
        removePreference(PrefManager.FIRST_INSTALLATION);
        removePreference(PrefManager.ADS_BLOCKED_FLAG);
        removePreference(PrefManager.WEEKDAY_FROM_MONDAY_FLAG);
        removePreference(PrefManager.SHOW_BIRTHDAYS_IN_CALENDAR);
        removePreference(PrefManager.SHOW_NAMEDAYS_IN_CALENDAR);
        removePreference(PrefManager.HIDE_WIDGETS_HEADERS);
    }

    /**
     * Writes a fixed starting set, with numeric values stored as strings, such as "7" for
     * REMINDER_TIME and the set {"0", "1"} for REMINDER_REPEAT_MODE; keys not written here, such
     * as SECONDARY_CALENDAR and CONTACTS_FILTER, keep whatever value they already have.
     */
    public void setDefaultValues() {
        setStringPreference(PrefManager.INTERFACE_LANG, "EN");
        setStringPreference(PrefManager.CALENDAR, "US");
        setBooleanPreference(PrefManager.IS_REMINDER_ON, true);
        setStringPreference(PrefManager.REMINDER_TIME, "7");
        setStringPreference(PrefManager.REMINDER_DISPLAY_MODE, "NOTIFICATION");
        setStringPreference(PrefManager.WIDGET_BACKGROUND, "theme1");
        setBooleanPreference(PrefManager.HIDE_NOT_ALARMED_EVENTS, false);
        Set<String> repeatModes = new HashSet<>();
        repeatModes.add("0");
        repeatModes.add("1");
        setStringSetPreference(PrefManager.REMINDER_REPEAT_MODE, repeatModes);
        setStringPreference(PrefManager.STARTUP_TAB, "0");
        setStringPreference(PrefManager.REMINDER_PERIOD, "2");
        setStringPreference(PrefManager.PERIOD_BIRTHDAYS, "2");
        setStringPreference(PrefManager.PERIOD_IMPORTANT_DATES, "2");
        setBooleanPreference(PrefManager.SHOW_NAMEDAYS_TAB_IN_HOMESCREEN, true);
        setBooleanPreference(PrefManager.FLAG_CHECK_ADDITIONAL_NAMEDAYS, false);
        setBooleanPreference(PrefManager.HIDE_PASSED_EVENTS, true);
        // Cleared here; changePreferencesByCalendar sets it back to true as its last step.
        setBooleanPreference(PrefManager.RECREATE_SETTINGS, false);
        setBooleanPreference(PrefManager.FLAG_REMIND_ABOUT_NAMEDAYS, false);
        setBooleanPreference(PrefManager.SHOW_BIRTHDAYS_IN_CALENDAR, false);
        setBooleanPreference(PrefManager.SHOW_NAMEDAYS_IN_CALENDAR, false);
        setBooleanPreference(PrefManager.HIDE_WIDGETS_HEADERS, false);
    }

    /**
     * calendarCode must not be null, since it is trimmed and lowercased before matching, so " LV "
     * selects the lv branch. PreferenceManager.setDefaultValues with readAgain true fills in
     * defaults from R.xml.preferences only for keys that have no value yet. The three name-day
     * flags are then forced off, and each branch turns back on only those it needs. CALENDAR
     * itself is not written here.
     */
    public void changePreferencesByCalendar(String calendarCode) {
        // need to reload app preferences
        // also do special settings for each language

        PreferenceManager.setDefaultValues(App.getContext(), APP_PREFERENCES, Context.MODE_PRIVATE, R.xml.preferences, true);

        // default values for language
        setBooleanPreference(SHOW_NAMEDAYS_TAB_IN_HOMESCREEN, false);
        setBooleanPreference(FLAG_CHECK_ADDITIONAL_NAMEDAYS, false);
        setBooleanPreference(FLAG_REMIND_ABOUT_NAMEDAYS, false);

        // lv sets INTERFACE_LANG to "LV" and turns on all three name-day flags; ru, ua and by all
        // set "RU"; lt and ee set "EN" and turn on the name-day tab and reminders but not the
        // additional check; us and any unmatched code set "EN" with name days off.
        switch (calendarCode.trim().toLowerCase()) {
            case "lv": {
                setStringPreference(INTERFACE_LANG, "LV");
                setBooleanPreference(SHOW_NAMEDAYS_TAB_IN_HOMESCREEN, true);
                setBooleanPreference(FLAG_CHECK_ADDITIONAL_NAMEDAYS, true);
                setBooleanPreference(FLAG_REMIND_ABOUT_NAMEDAYS, true);
                break;
            }

            case "ru": {
                setStringPreference(INTERFACE_LANG, "RU");
                break;
            }
            case "ua": {
                setStringPreference(INTERFACE_LANG, "RU");
                break;
            }
            case "by": {
                setStringPreference(INTERFACE_LANG, "RU");
                break;
            }
            case "us": {
                setStringPreference(INTERFACE_LANG, "EN");
                break;
            }
            case "lt": {
                setStringPreference(INTERFACE_LANG, "EN");
                setBooleanPreference(SHOW_NAMEDAYS_TAB_IN_HOMESCREEN, true);
                setBooleanPreference(FLAG_REMIND_ABOUT_NAMEDAYS, true);
                break;
            }
            case "ee": {
                setStringPreference(INTERFACE_LANG, "EN");
                setBooleanPreference(SHOW_NAMEDAYS_TAB_IN_HOMESCREEN, true);
                setBooleanPreference(FLAG_REMIND_ABOUT_NAMEDAYS, true);
                break;
            }
            default: {
                setStringPreference(INTERFACE_LANG, "EN");
                break;
            }
        }

        // Written after every other setting in this method; setDefaultValues is what sets it back
        // to false.
        setBooleanPreference(RECREATE_SETTINGS, true);
    }
}
