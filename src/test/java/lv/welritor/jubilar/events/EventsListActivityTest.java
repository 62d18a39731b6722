/*
 * Tests the events screen, which holds twelve month tabs in a ViewPager, a year filter, a search
 * dialog and menu items that set or remove every event's reminder. Events are added through
 * TestSupport before each activity is built. Assertions read the list of the page that is shown,
 * found through the pager's fragment tag, and poll with waitFor because each page loads its rows
 * after the page is set up. The reminder menu items restart the screen, so restartAfter follows
 * the system's order: the new activity is built before the old one is destroyed.
 */
package lv.welritor.jubilar.events;

import static lv.welritor.jubilar.events.NearestEventsFragmentTest.shownNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.TestSupport;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.model.ImportantDate;
import lv.welritor.jubilar.ui.activities.EventsListActivity;
import lv.welritor.jubilar.ui.fragments.EventEditFragment;
import lv.welritor.jubilar.ui.fragments.dialogs.EventsSearchDialog;
import lv.welritor.jubilar.ui.fragments.dialogs.FiltersDialogEvents;

/**
 * The important dates by month: the month tabs, the year filter, the search and the reminder for
 * all events.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsListActivityTest {

    /**
     * Text the year filter is expected to show by default, and the year picked in the filter test.
     */
    private final String thisYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
    private final String nextYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1);

    @Before
    public void setUp() {
        TestSupport.resetApp();
        // A static field outlives each activity, so it is reset to -1 to stop one test's selected
        // tab from carrying into the next.
        EventsListActivity.currentSelectedTab = -1;
    }

    /**
     * The event list of the month tab the pager shows.
     */
    static RecyclerView visibleMonthList(EventsListActivity activity) {
        ViewPager pager = activity.findViewById(R.id.el_pager);
        // The tag FragmentPagerAdapter gives its pages, "android:switcher:" plus pager id and
        // position, locates the fragment of the page being shown.
        String tag = "android:switcher:" + R.id.el_pager + ":" + pager.getCurrentItem();
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.elf_recycler);
    }

    private static List<String> monthNames(EventsListActivity activity) {
        return shownNames(visibleMonthList(activity), R.id.eli_name);
    }

    private static List<Integer> bells(EventsListActivity activity) {
        RecyclerView list = visibleMonthList(activity);
        shownNames(list, R.id.eli_name);
        List<Integer> bells = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each visible row's reminder icon, read as a drawable resource id.
            bells.add(TestSupport.image(list.getChildAt(i), R.id.eli_reminder_icon));
        }
        return bells;
    }

    private static int monthIndex(String date) {
        // Month of a yyyy-MM-dd date as a 0-based tab index: "-03-" gives 2.
        return Integer.parseInt(date.substring(5, 7)) - 1;
    }

    @Test
    public void opensOnTheCurrentMonth() {
        TestSupport.addEvent("Graduation", "", TestSupport.date(0, 0), false, false);
        // Forty days ahead always falls in a later month, so Exam must be absent from the current
        // month's tab.
        TestSupport.addEvent("Exam", "", TestSupport.date(0, 40), false, true);
        EventsListActivity activity = Robolectric.buildActivity(EventsListActivity.class).setup().get();

        assertEquals(12, ((TabLayout) activity.findViewById(R.id.el_tablayout)).getTabCount());
        assertEquals(monthIndex(TestSupport.date(0, 0)), ((ViewPager) activity.findViewById(R.id.el_pager)).getCurrentItem());
        assertEquals(thisYear, ((TextView) activity.findViewById(R.id.el_year_filter)).getText().toString());
        TestSupport.waitFor(() -> monthNames(activity).contains("Graduation"));
        assertFalse(monthNames(activity).contains("Exam"));
    }

    @Test
    public void aTapOnARowWithNoPositionYetIsIgnored() {
        TestSupport.addEvent("Graduation", "", TestSupport.date(0, 0), false, false);
        EventsListActivity activity = Robolectric.buildActivity(EventsListActivity.class).setup().get();
        TestSupport.waitFor(() -> monthNames(activity).contains("Graduation"));

        RecyclerView list = visibleMonthList(activity);
        // A holder that was never bound has no position, so its click must not open the event
        // editor.
        list.getAdapter().createViewHolder(list, 0).itemView.performClick();
        assertNull(TestSupport.dialog(activity, EventEditFragment.TAG));
    }

    @Test
    public void theYearFilterNarrowsTheMonthToThatYearAndClearingRestoresThisYear() {
        TestSupport.addEvent("Graduation", "", TestSupport.date(0, 0), false, false);
        // Reunion is in the same month next year. Anniversary, added with the last flag set, is
        // expected under both this year and next.
        TestSupport.addEvent("Reunion", "", TestSupport.date(1, 0), false, false);
        TestSupport.addEvent("Anniversary", "", TestSupport.date(0, 0), false, true);
        EventsListActivity activity = Robolectric.buildActivity(EventsListActivity.class).setup().get();
        TestSupport.waitFor(() -> monthNames(activity).containsAll(List.of("Graduation", "Anniversary")));
        assertFalse(monthNames(activity).contains("Reunion"));

        activity.findViewById(R.id.el_year_filter).performClick();
        View filters = TestSupport.dialog(activity, FiltersDialogEvents.TAG).getView();
        AutoCompleteTextView year = filters.findViewById(R.id.vca_autocomplete);
        year.performClick();
        ListAdapter years = year.getAdapter();
        for (int i = 0; i < years.getCount(); i++) {
            // Each dropdown row is bound with a throwaway parent. The row matching next year is
            // clicked to pick it.
            View item = years.getView(i, null, new FrameLayout(activity));
            if (nextYear.equals(((TextView) item.findViewById(R.id.ali_name)).getText().toString())) {
                item.performClick();
            }
        }
        TestSupport.click(filters.findViewById(R.id.fdfe_search_btn));

        // After searching with next year picked, the filter label shows that year and the month
        // lists Reunion and Anniversary but not Graduation.
        assertEquals(nextYear, ((TextView) activity.findViewById(R.id.el_year_filter)).getText().toString());
        TestSupport.waitFor(() -> monthNames(activity).containsAll(List.of("Reunion", "Anniversary")));
        assertFalse(monthNames(activity).contains("Graduation"));

        activity.findViewById(R.id.el_year_filter).performClick();
        // Clearing the filter returns the label to this year, and Graduation comes back.
        TestSupport.click(TestSupport.dialog(activity, FiltersDialogEvents.TAG).getView().findViewById(R.id.fdfe_clear_btn));
        assertEquals(thisYear, ((TextView) activity.findViewById(R.id.el_year_filter)).getText().toString());
        TestSupport.waitFor(() -> monthNames(activity).contains("Graduation"));
    }

    @Test
    public void searchWithMoreThanTwoLettersFindsEventsByName() {
        TestSupport.addEvent("Graduation", "", TestSupport.date(0, 0), false, false);
        TestSupport.addEvent("Exam", "", TestSupport.date(0, 40), false, true);
        EventsListActivity activity = Robolectric.buildActivity(EventsListActivity.class).setup().get();

        activity.findViewById(R.id.el_search_btn).performClick();
        View search = TestSupport.dialog(activity, EventsSearchDialog.TAG).getView();
        RecyclerView results = search.findViewById(R.id.fesd_recycler);
        SearchView query = search.findViewById(R.id.fesd_search_view);

        // Two letters are too few to search: the results stay invisible and the no-match message
        // stays hidden.
        query.setQuery("gr", false);
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, results.getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.fesd_message).getVisibility());

        query.setQuery("gra", false);
        TestSupport.waitFor(() -> results.getVisibility() == View.VISIBLE);
        assertEquals(List.of("Graduation"), shownNames(results, R.id.eli_name));

        query.setQuery("xyz", false);
        // A query with no match shows the message instead of results.
        TestSupport.waitFor(() -> search.findViewById(R.id.fesd_message).getVisibility() == View.VISIBLE);

        // Closed while the search's matches are on their way.
        List<Runnable> queued = new ArrayList<>();
        // Async tasks are queued instead of run, so the search's work can be run by hand before
        // the close.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        query.setQuery("exa", false);
        // Running the queued work finishes the search in the background. Its result is delivered
        // through the main looper, which only runs after the close click.
        queued.forEach(Runnable::run);
        search.findViewById(R.id.fesd_close_btn).findViewById(R.id.cbl_main_layout).performClick();
        activity.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        // The dialog must be gone with no failure from the late result.
        assertNull(TestSupport.dialog(activity, EventsSearchDialog.TAG));
    }

    @Test
    public void reminderForAllChangesEveryBellAndKeepsTheOpenMonth() {
        String later = TestSupport.date(0, 40);
        TestSupport.addEvent("Exam", "", later, false, true);
        TestSupport.addEvent("Trip", "", later, false, true);
        ActivityController<EventsListActivity> first = Robolectric.buildActivity(EventsListActivity.class).setup();
        ((TabLayout) first.get().findViewById(R.id.el_tablayout)).getTabAt(monthIndex(later)).select();

        ActivityController<EventsListActivity> second = restartAfter(first, R.id.elam_remove_reminder_for_all_events);
        TestSupport.waitFor(() -> monthNames(second.get()).containsAll(List.of("Exam", "Trip")));
        // After removing reminders for all events, every visible row shows the alarm-off icon.
        assertTrue(bells(second.get()).stream().allMatch(bell -> bell == R.drawable.ic_alarm_off_24dp));

        ActivityController<EventsListActivity> third = restartAfter(second, R.id.elam_set_reminder_for_all_events);
        // The restarted screen opens on the month tab that was open before the restart.
        assertEquals(monthIndex(later), ((ViewPager) third.get().findViewById(R.id.el_pager)).getCurrentItem());
        TestSupport.waitFor(() -> monthNames(third.get()).containsAll(List.of("Exam", "Trip")));
        assertTrue(bells(third.get()).stream().allMatch(bell -> bell == R.drawable.ic_alarm_on_24dp));
        // The stored events themselves must have reminders on, not only the icons. Each event's
        // name is the failure message.
        for (ImportantDate date : DBMS.getInstance(App.getContext()).fetchEvents(-1, -1, -1, null, false, null)) {
            assertTrue(date.getName(), date.isReminderOn());
        }

        // The year filter reloads the open month of the restarted screen.
        third.get().findViewById(R.id.el_year_filter).performClick();
        TestSupport.click(TestSupport.dialog(third.get(), FiltersDialogEvents.TAG).getView().findViewById(R.id.fdfe_clear_btn));
        TestSupport.waitFor(() -> monthNames(third.get()).contains("Exam"));
    }

    /**
     * Picks the menu item, then starts the screen it restarts before the old one is destroyed, as
     * the system does.
     */
    private static ActivityController<EventsListActivity> restartAfter(ActivityController<EventsListActivity> old, int menuItem) {
        // The menu item finishes the activity and starts its replacement. The new intent is taken
        // from what the old activity started.
        shadowOf(old.get()).clickMenuItem(menuItem);
        assertTrue(old.get().isFinishing());
        Intent next = shadowOf(old.get()).getNextStartedActivity();
        // Built from the old activity's intent before the old one is paused and destroyed, so its
        // extras and any state the old one left reach the new one.
        ActivityController<EventsListActivity> restarted = Robolectric.buildActivity(EventsListActivity.class, next).setup();
        old.pause().stop().destroy();
        return restarted;
    }
}
