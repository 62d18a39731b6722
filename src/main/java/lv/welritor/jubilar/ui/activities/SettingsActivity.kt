/*
 * Hosts the settings screen. The activity applies the saved locale, stores the app version name,
 * and places a preference fragment in its content area; its menu item flips the screen between
 * portrait and landscape. The fragment inflates the preferences XML and passes most entries
 * through bindPreferenceSummaryToValue. That method attaches one shared change listener and calls
 * it at once with the value read from the shared preferences file. The listener writes each value
 * back through PrefManager according to the preference type and sets the summary. The alert time
 * and language entries get their own listeners afterwards, and the contacts filter entry opens a
 * dialog.
 */
package lv.welritor.jubilar.ui.activities

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.preference.MultiSelectListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.RingtonePreference
import android.preference.SwitchPreference
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.Surface
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import lv.welritor.jubilar.App
import lv.welritor.jubilar.R
import lv.welritor.jubilar.helpers.DataManager
import lv.welritor.jubilar.helpers.LocaleManager
import lv.welritor.jubilar.helpers.PrefManager
import lv.welritor.jubilar.model.FilterDto
import lv.welritor.jubilar.ui.fragments.dialogs.FiltersDialogContacts
import lv.welritor.jubilar.utils.SystemUtils

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LocaleManager.refreshLocale(this)
        // Requires the activity theme to supply an action bar; if it doesn't, the !! throws before
        // any content is set.
        val actionBar = supportActionBar!!
        actionBar.title = getString(R.string.title_activity_settings)
        actionBar.setDisplayHomeAsUpEnabled(true)
        val pInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
        val version = pInfo.versionName
        // The string concatenation turns a null versionName into the text "null" rather than
        // storing null.
        PrefManager.getInstance().setStringPreference(PrefManager.APP_VERSION, "" + version)

        // After the framework recreates the activity, a restored fragment already sits in the
        // content area. Replacing it avoids stacking a second settings fragment over the first.
        if (fragmentManager.findFragmentById(android.R.id.content) == null) {
            fragmentManager.beginTransaction().add(android.R.id.content, SettingsFragment()).commit()
        } else {
            fragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.settings_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            // Toggles the lock between the two orientations. For example, a display at ROTATION_90
            // maps to "SCREEN_ORIENTATION_LANDSCAPE", so portrait is requested. Both portrait
            // rotations request landscape. Setting requestedOrientation keeps the screen there
            // until it is changed again.
            R.id.sm_orientation -> {
                when (getScreenOrientation(this)) {
                    "SCREEN_ORIENTATION_REVERSE_LANDSCAPE" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    "SCREEN_ORIENTATION_LANDSCAPE" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    "SCREEN_ORIENTATION_REVERSE_PORTRAIT" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    "SCREEN_ORIENTATION_PORTRAIT" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
            }
        }
        // Also reached after the orientation toggle, so that case returns whatever the superclass
        // returns rather than true.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Turns the display's rotation into a label, on the basis that rotation 0 is portrait. Any
     * rotation value outside the four constants falls back to the reverse-landscape label, which
     * the toggle then turns into portrait.
     */
    fun getScreenOrientation(context: Context): String {
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        return when (display.orientation) {
            Surface.ROTATION_270 -> "SCREEN_ORIENTATION_REVERSE_LANDSCAPE"
            Surface.ROTATION_180 -> "SCREEN_ORIENTATION_REVERSE_PORTRAIT"
            Surface.ROTATION_90 -> "SCREEN_ORIENTATION_LANDSCAPE"
            Surface.ROTATION_0 -> "SCREEN_ORIENTATION_PORTRAIT"
            else -> "SCREEN_ORIENTATION_REVERSE_LANDSCAPE"
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LocaleManager.setLocale(base))
    }

    /**
     * Every summary and stored value in this screen goes through PrefManager or the companion's
     * listener. The framework's own preference persistence is not relied on for the summaries
     * shown.
     */
    class SettingsFragment : PreferenceFragment() {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.preferences)

            // Each call attaches the shared listener and immediately pushes the stored value
            // through it. Opening the screen therefore rewrites every bound value through
            // PrefManager, using the defaults false, null or "" when a key is missing.
            bindPreferenceSummaryToValue(findPreference("interfacelang"))
            bindPreferenceSummaryToValue(findPreference("calendar"))
            bindPreferenceSummaryToValue(findPreference("startuptab"))
            bindPreferenceSummaryToValue(findPreference("reminderalert"))
            bindPreferenceSummaryToValue(findPreference("displaymode"))
            bindPreferenceSummaryToValue(findPreference("mode_repeat"))
            bindPreferenceSummaryToValue(findPreference("alerttime"))
            bindPreferenceSummaryToValue(findPreference("alertnamedays"))
            bindPreferenceSummaryToValue(findPreference("hideoldimpdates"))
            bindPreferenceSummaryToValue(findPreference("SHOW_NAMEDAYS_TAB_IN_HOMESCREEN"))
            bindPreferenceSummaryToValue(findPreference("VERSIONNR"))
            bindPreferenceSummaryToValue(findPreference("PROCESSINFO"))
            bindPreferenceSummaryToValue(findPreference("HIDE_WIDGETS_HEADERS"))
            bindPreferenceSummaryToValue(findPreference("checkadditionalnamedays"))

            bindPreferenceSummaryToValue(findPreference("reminderperiod"))

            bindPreferenceSummaryToValue(findPreference("SHOW_BIRTHDAYS_IN_CALENDAR"))
            bindPreferenceSummaryToValue(findPreference("SHOW_NAMEDAYS_IN_CALENDAR"))
            bindPreferenceSummaryToValue(findPreference("secondary_calendar"))

            bindPreferenceSummaryToValue(findPreference("WIDGET_BACKGROUND"))

            bindPreferenceSummaryToValue(findPreference("HIDE_NOT_ALARMED_EVENTS"))

            bindPreferenceSummaryToValue(findPreference("PERIOD_BIRTHDAYS"))

            bindPreferenceSummaryToValue(findPreference("PERIOD_IMPORTANT_DATES"))

            bindPreferenceSummaryToValue(findPreference("SHOW_HIDDEN_CONTACTS"))

            // The contacts filter is not bound like the others. Its summary shows the stored
            // filter code, or the localized "all contacts" text when the code is empty.
            val preference = findPreference("ContactsFilterCondition")

            val value = PrefManager.getInstance().getPreferenceByName(PrefManager.CONTACTS_FILTER, "")

            preference.summary = if (value == "") App.getContext().resources.getString(R.string.all_contacts) else value

            // Any dialog already shown under the same tag is removed in the same transaction, so
            // only one filter dialog exists. Adding the transaction to the back stack lets Back
            // pop the dialog's transaction.
            preference.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    // Create the fragment and show it as a dialog.
                    val transaction = fragmentManager.beginTransaction()
                    val prev = fragmentManager.findFragmentByTag(FiltersDialogContacts.TAG)
                    if (prev != null) {
                        transaction.remove(prev)
                    }
                    transaction.addToBackStack(null)

                    val dialogFragment = FiltersDialogContacts()

                    dialogFragment.setPreferencesMode()

                    dialogFragment.setListener(object : FiltersDialogContacts.OnFilterDialogEventListener {
                        override fun onSearchClicked(data: FilterDto) {

                            // Drops DataManager's full contacts list before the new filter code is
                            // stored and shown in the summary.
                            DataManager.getInstance().setFullContactsList(null)

                            PrefManager.getInstance().setStringPreference(PrefManager.CONTACTS_FILTER, data.contactsSource.code)
                            preference.summary = if (data.contactsSource.code != "") data.contactsSource.code else App.getContext().resources.getString(R.string.all_contacts)
                        }

                        override fun onCancelClicked() {

                        }

                        override fun onFiltersCleared() {

                        }
                    })
                    dialogFragment.isCancelable = true
                    dialogFragment.arguments = Bundle()
                    dialogFragment.show(transaction, FiltersDialogContacts.TAG)
                    return true
                }
            }

            // This listener replaces the shared one that bindPreferenceSummaryToValue attached
            // earlier. The initial summary therefore still comes from the shared listener, and
            // only later user changes run this code.
            findPreference("alerttime").onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                if (preference is ListPreference) {
                    val stringValue = newValue.toString()

                    val listPreference = preference

                    // findIndexOfValue returns -1 when the new value is not among the entry
                    // values. The summary then falls back to the "not selected" text.
                    val prefIndex = listPreference.findIndexOfValue(stringValue)

                    val cStringValue = listPreference.entries[prefIndex]

                    PrefManager.getInstance().setStringPreference(listPreference.key, stringValue)
                    // reset the stored time of the last reminder call
                    PrefManager.getInstance().setStringPreference(PrefManager.LAST_REMINDER_CALL_DATE_AND_HOUR, "-1")

                    preference.setSummary(if (prefIndex >= 0) {
                        listPreference.setValueIndex(prefIndex)
                        listPreference.entries[prefIndex]
                    } else {
                        App.getContext().resources.getString(R.string.pref_summary_not_selected)
                    })

                }

                true
            }

            // Replaces the shared listener for the language entry in the same way. After the
            // choice is stored, the new locale is applied and the activity is recreated, so
            // attachBaseContext and refreshLocale run again with it.
            findPreference("interfacelang").onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                if (preference is ListPreference) {
                    val stringValue = newValue.toString()

                    val listPreference = preference

                    val prefIndex = listPreference.findIndexOfValue(stringValue)

                    val cStringValue = listPreference.entries[prefIndex]

                    PrefManager.getInstance().setStringPreference(listPreference.key, stringValue)

                    preference.setSummary(if (prefIndex >= 0) {
                        listPreference.setValueIndex(prefIndex)
                        listPreference.entries[prefIndex]
                    } else {
                        App.getContext().resources.getString(R.string.pref_summary_not_selected)
                    })

                    SystemUtils.setCustomLocale(newValue.toString())

                    // activity is null when the fragment is detached, and then nothing is
                    // recreated.
                    activity?.recreate()
                }

                true
            }

        }

        /**
         * Runs on every fragment destruction, including the recreation after a language change.
         * Each of those clears DataManager's data and the full contacts list.
         */
        override fun onDestroy() {
            super.onDestroy()
            DataManager.getInstance().clearAll()
            DataManager.getInstance().setFullContactsList(null)
        }
    }

    companion object {

        /**
         * The file named by PrefManager.APP_PREFERENCES is opened through the application context
         * when the companion is first used. bindPreferenceSummaryToValue reads every initial value
         * from it.
         */
        var preferences: SharedPreferences = App.getContext().getSharedPreferences(PrefManager.APP_PREFERENCES, Context.MODE_PRIVATE)

        /**
         * Shared by all bound preferences. It is called once per preference at bind time and again
         * by the framework on each user change. It stores the value through the PrefManager setter
         * matching the type, sets the summary, and always returns true to accept the change.
         */
        private val sBindPreferenceSummaryToValueListener = Preference.OnPreferenceChangeListener { preference, value ->

            if (preference is ListPreference) {
                val stringValue = value.toString()

                val listPreference = preference

                val prefIndex = listPreference.findIndexOfValue(stringValue)

                PrefManager.getInstance().setStringPreference(listPreference.key, stringValue)

                // setValueIndex is called only for a valid index, so an unknown value leaves the
                // list selection unchanged.
                preference.setSummary(if (prefIndex >= 0) {
                    listPreference.setValueIndex(prefIndex)
                    listPreference.entries[prefIndex]
                } else {
                    App.getContext().resources.getString(R.string.pref_summary_not_selected)
                })
            } else if (preference is MultiSelectListPreference) {
                // Each element is copied as a string. A null value, as from the bind-time default,
                // leaves the set empty, so an empty set is stored.
                val set = mutableSetOf<String>()

                @Suppress("UNCHECKED_CAST")
                if (value is Set<*>) {
                    for (element in value) {
                        set.add(element.toString())
                    }
                }

                PrefManager.getInstance().setStringSetPreference(preference.key, set)

                // Joins the items with ", " and drops the trailing separator; for example {"a",
                // "b"} becomes "a, b, " and then "a, b". A non-null empty set yields an empty
                // summary, while null shows "not selected".
                preference.setSummary(if (value != null) {
                    var summary = ""
                    for (key in set) {
                        summary += key + ", "
                    }
                    summary.dropLast(2)
                } else {
                    App.getContext().resources.getString(R.string.pref_summary_not_selected)
                })

            } else if (preference is RingtonePreference) {
                val stringValue = value.toString()

                // An empty ringtone URI means silent. That is stored as the literal "Silent", not
                // as an empty string, and a stored "Silent" read back at bind time stays silent.
                if (TextUtils.isEmpty(stringValue) || stringValue == "Silent") {

                    preference.setSummary(App.getContext().resources.getString(R.string.pref_ringtone_silent))
                    PrefManager.getInstance().setStringPreference(preference.key, "Silent")

                } else {

                    // A URI that no ringtone resolves to clears the summary and stores "". At the
                    // next bind that empty value is read back and goes down the silent branch,
                    // which stores "Silent".
                    val ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue))

                    if (ringtone == null) {

                        preference.setSummary(null)
                        PrefManager.getInstance().setStringPreference(preference.key, "")

                    } else {

                        preference.setSummary(ringtone.getTitle(preference.getContext()))
                        PrefManager.getInstance().setStringPreference(preference.key, stringValue)
                    }
                }

            } else if (preference is CheckBoxPreference) {
                // The value arrives as a Boolean from the bind call and from the framework.
                // Through toString and toBoolean, only a case-insensitive "true" counts as on.
                // Setting isChecked keeps the widget in step when the call comes from bind.
                val stringValue = value.toString()

                PrefManager.getInstance().setBooleanPreference(preference.key, stringValue.toBoolean())
                if (stringValue.toBoolean()) {
                    preference.setSummary(App.getContext().resources.getString(R.string.switched_on))
                    preference.isChecked = true
                } else {
                    preference.setSummary(App.getContext().resources.getString(R.string.switched_off))
                    preference.isChecked = false
                }

            } else if (preference is SwitchPreference) {
                val stringValue = value.toString()

                PrefManager.getInstance().setBooleanPreference(preference.key, stringValue.toBoolean())
                if (stringValue.toBoolean()) {
                    preference.setSummary(App.getContext().resources.getString(R.string.switched_on))
                    preference.isChecked = true
                } else {
                    preference.setSummary(App.getContext().resources.getString(R.string.switched_off))
                    preference.isChecked = false
                }
            } else {
                // Any other type is stored as text. A null value here would become the string
                // "null", both stored and shown.
                val stringValue = value.toString()
                PrefManager.getInstance().setStringPreference(preference.key, stringValue)
                preference.summary = stringValue
            }
            true
        }

        /**
         * The listener is called directly rather than through a framework change. The summary is
         * therefore filled, and the value re-saved, before the user touches anything.
         */
        private fun bindPreferenceSummaryToValue(preference: Preference) {

            preference.onPreferenceChangeListener = sBindPreferenceSummaryToValueListener

            val value: Any?

            value = if (preference is CheckBoxPreference) {
                preferences.getBoolean(preference.getKey(), false)
            } else if (preference is SwitchPreference) {
                preferences.getBoolean(preference.getKey(), false)
            } else if (preference is MultiSelectListPreference) {
                // A missing string set yields null, which the listener shows as "not selected" and
                // stores as an empty set.
                preferences.getStringSet(preference.getKey(), null)
            } else {
                preferences.getString(preference.getKey(), "")
            }
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, value)
        }
    }
}
