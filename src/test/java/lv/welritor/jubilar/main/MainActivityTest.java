/*
 * Robolectric tests for the home screen: its tabs, the background service and alarm, the
 * permission panel, the first-run calendar dialog, widget links and the settings round trip. setUp
 * resets the app, enables contacts and adds one contact, so the birthday side has data. Tests that
 * call notFirstRun go straight to the tabs; tests that skip it expect CalendarSelectionFragment to
 * be showing. Several flows end with the activity starting a fresh MainActivity, and the tests
 * feed that recorded Intent back into start to check the rebuilt screen.
 */
package lv.welritor.jubilar.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.TestSupport;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.helpers.PermissionsManager;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.service.BackgroundService;
import lv.welritor.jubilar.ui.activities.BirthdaysListActivity;
import lv.welritor.jubilar.ui.activities.CalendarEventsActivity;
import lv.welritor.jubilar.ui.activities.EventsListActivity;
import lv.welritor.jubilar.ui.activities.MainActivity;
import lv.welritor.jubilar.ui.activities.NamedaysListActivity;
import lv.welritor.jubilar.ui.activities.SettingsActivity;
import lv.welritor.jubilar.ui.fragments.CalendarSelectionFragment;
import lv.welritor.jubilar.utils.Constants;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestSupport.resetApp();
        TestSupport.withContacts();
        TestSupport.addContact("Anna Berzina", "+37120000001", TestSupport.date(-30, 2));
    }

    private static MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the work queued on the main looper, so updates posted during setup are finished
        // before any assertion.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void notFirstRun() {
        // Writes the default preferences and then marks the installation as not new, so start()
        // shows the tabs instead of the calendar dialog.
        PrefManager.getInstance().setDefaultValues();
        PrefManager.getInstance().setBooleanPreference(PrefManager.FIRST_INSTALLATION, false);
    }

    @Test
    public void startShowsTheTabsArmsTheAlarmAndOpensTheScreens() {
        notFirstRun();
        MainActivity activity = start(null);

        TabLayout tabs = activity.findViewById(R.id.am_tablayout);
        assertEquals(4, tabs.getTabCount());
        // Index 1 is the name days tab when all four tabs are shown.
        assertEquals(activity.getString(R.string.nearest_namedays), tabs.getTabAt(1).getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.am_content_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.am_permissions_layout).getVisibility());
        // Robolectric records started services without running them, so the test builds
        // BackgroundService from the recorded Intent and runs a start command itself.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(BackgroundService.class, service).create().startCommand(0, 1);
        // After that command, an alarm is scheduled with the AlarmManager.
        assertNotNull(shadowOf((AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

        // The two arrays are parallel: button i must be enabled and must open screens[i].
        int[] buttons = {R.id.am_birthdays_btn, R.id.am_namedays_btn, R.id.am_events_btn, R.id.am_calendar_btn};
        Class<?>[] screens = {BirthdaysListActivity.class, NamedaysListActivity.class, EventsListActivity.class, CalendarEventsActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            assertTrue(activity.findViewById(buttons[i]).isEnabled());
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void withoutPermissionsTheGrantPanelAsksForThem() {
        notFirstRun();
        // READ_CONTACTS is denied before start, so the grant panel replaces the content and the
        // buttons are disabled.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity activity = start(null);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.am_permissions_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.am_content_layout).getVisibility());
        assertFalse(activity.findViewById(R.id.am_birthdays_btn).isEnabled());

        activity.findViewById(R.id.am_grant_permissions_btn).performClick();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Empty arrays are passed both here and below. The outcome differs only by the granted
        // state, so the activity decides from the current permission and not from these arrays.
        activity.onRequestPermissionsResult(PermissionsManager.MULTIPLE_PERMISSIONS_RESULT_CODE, new String[0], new int[0]);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.am_permissions_layout).getVisibility());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(PermissionsManager.MULTIPLE_PERMISSIONS_RESULT_CODE, new String[0], new int[0]);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.am_content_layout).getVisibility());
        // Once the permission is granted, the activity finishes and starts a new MainActivity.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstRunCalendarChoiceChangesTheNameDaysShown() {
        MainActivity activity = start(null);
        // The dialog is a framework fragment, so it is found with getFragmentManager and not the
        // support manager.
        CalendarSelectionFragment dialog = (CalendarSelectionFragment) activity.getFragmentManager().findFragmentByTag(CalendarSelectionFragment.TAG);
        RecyclerView calendars = dialog.getView().findViewById(R.id.fcs_recycler);
        // A measure and layout pass is needed before findViewHolderForAdapterPosition can return
        // the first row.
        calendars.measure(0, 0);
        calendars.layout(0, 0, 1000, 2000);
        calendars.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.csflr_main_layout).performClick();

        // Picking the first calendar row sets both the name-day calendar and the interface
        // language to LV.
        assertEquals("LV", PrefManager.getInstance().getPreferenceByName(PrefManager.CALENDAR, ""));
        assertEquals("LV", PrefManager.getInstance().getPreferenceByName(PrefManager.INTERFACE_LANG, ""));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        MainActivity restarted = start(restart);
        // After restart, the name day text fills in later, so the test waits until it is
        // non-empty.
        TestSupport.waitFor(() -> ((TextView) restarted.findViewById(R.id.fnb_nameday)).getText().length() > 0);
        String lvNames = DBMS.getInstance(App.getContext()).fetchTodaysNameDays().getNames();
        // The shown text only has to begin with today's names from the database; more may follow.
        assertTrue(((TextView) restarted.findViewById(R.id.fnb_nameday)).getText().toString().startsWith(lvNames));
        // The restarted activity resolves strings in the chosen language, so the nearest-birthdays
        // label is the Latvian text.
        assertEquals(restarted.getString(R.string.nearest_birthdays), "Dzimšanas dienas");
    }

    @Test
    public void firstRunCalendarChoiceIgnoresATapOnARowWithNoPositionYet() {
        MainActivity activity = start(null);
        CalendarSelectionFragment dialog = (CalendarSelectionFragment) activity.getFragmentManager().findFragmentByTag(CalendarSelectionFragment.TAG);
        RecyclerView calendars = dialog.getView().findViewById(R.id.fcs_recycler);
        // An unbound holder has no adapter position, so the tap must be ignored.
        calendars.getAdapter().createViewHolder(calendars, 0).itemView.performClick();
        ShadowLooper.idleMainLooper();

        // The dialog stays open because no calendar was chosen.
        assertTrue(dialog.isAdded());
    }

    @Test
    public void widgetTypeOpensItsTabAndSettingsRebuildTheTabs() {
        notFirstRun();
        Intent fromWidget = new Intent(App.getContext(), MainActivity.class)
                .putExtra("EXTRA_EVENT_TYPE_ID", Constants.CALENDAREVENTTYPE.IMPORTANTDATE.getValue());
        MainActivity activity = start(fromWidget);
        // With four tabs, the important-date type opens the pager on index 2.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.am_pager)).getCurrentItem());

        shadowOf(activity).clickMenuItem(R.id.mm_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The name days tab is turned off while settings is open. Even a cancelled result then
        // makes the activity restart itself.
        PrefManager.getInstance().setBooleanPreference(PrefManager.SHOW_NAMEDAYS_TAB_IN_HOMESCREEN, false);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);

        Intent restart = shadowOf(activity).getNextStartedActivity();
        MainActivity rebuilt = start(restart);
        TabLayout tabs = rebuilt.findViewById(R.id.am_tablayout);
        assertEquals(3, tabs.getTabCount());
        // With the name days tab gone there are three tabs, and the pager now opens on index 1,
        // one lower than before.
        assertEquals(1, ((ViewPager) rebuilt.findViewById(R.id.am_pager)).getCurrentItem());
    }
}
