/*
 * Robolectric tests for NamedaysListActivity: a pager of month pages, each a NameDaysFragment
 * list, together with its search, random and meanings dialogs and the name-day edit form. setUp
 * resets the app, opens the activity and records the current zero-based month, which the tests
 * compare with the pager item and the static currentSelectedTab. page finds the fragment whose
 * ARGS_MONTH_ID equals tab + 1 and waits for its rows; row scrolls to a position and waits until
 * its holder is bound. Most expected names come from TestSupport.calendarNames for a chosen
 * calendar instead of fixed strings.
 */
package lv.welritor.jubilar.namedays;

import static lv.welritor.jubilar.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.TestSupport;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.NameDay;
import lv.welritor.jubilar.ui.activities.NamedaysListActivity;
import lv.welritor.jubilar.ui.fragments.NameDaysFragment;
import lv.welritor.jubilar.ui.fragments.NamedayEditFragment;
import lv.welritor.jubilar.ui.fragments.dialogs.NamedayRandomizerDialog;
import lv.welritor.jubilar.ui.fragments.dialogs.NamedaysMeaningsDialog;
import lv.welritor.jubilar.ui.fragments.dialogs.NamedaysSearchDialog;
import lv.welritor.jubilar.utils.Constants;

@RunWith(RobolectricTestRunner.class)
public class NamedaysListActivityTest {

    private NamedaysListActivity activity;
    private int month;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        activity = Robolectric.buildActivity(NamedaysListActivity.class).setup().get();
        month = Calendar.getInstance().get(Calendar.MONTH);
    }

    /**
     * The month page's list once its rows show (tab index 0..11).
     */
    private RecyclerView page(int tab) {
        // A one-element array lets the lambda store the list it finds, because captured locals
        // must be effectively final.
        RecyclerView[] list = new RecyclerView[1];
        TestSupport.waitFor(() -> {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                // Pages not yet created have no view and are skipped. Month ids are one-based, so
                // tab 0 matches month 1.
                if (fragment instanceof NameDaysFragment && fragment.getView() != null
                        && fragment.getArguments().getInt(NameDaysFragment.ARGS_MONTH_ID) == tab + 1) {
                    list[0] = fragment.getView().findViewById(R.id.nf_recycler);
                }
            }
            // The wait goes on until that page exists and shows at least one row.
            return list[0] != null && list[0].getChildCount() > 0;
        });
        return list[0];
    }

    /**
     * The bound view of one list row, scrolled to.
     */
    static View row(RecyclerView list, int position) {
        // Scrolling first is needed because an off-screen position has no holder, and the lookup
        // would return null.
        list.scrollToPosition(position);
        // Pending adapter updates are also awaited, so the holder reflects the latest data rather
        // than a stale bind.
        TestSupport.waitFor(() -> !list.hasPendingAdapterUpdates() && list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void selectTab(int tab) {
        ((TabLayout) activity.findViewById(R.id.nla_tablayout)).getTabAt(tab).select();
    }

    private NamedayEditFragment editDialog() {
        return TestSupport.dialog(activity, NamedayEditFragment.TAG);
    }

    private NamedaysMeaningsDialog meaningsDialog() {
        return TestSupport.dialog(activity, NamedaysMeaningsDialog.TAG);
    }

    @Test
    public void opensOnTheCurrentMonthWithTodayMarkedAndShowsEachMonthsDays() {
        assertEquals(month, ((ViewPager) activity.findViewById(R.id.nla_pager)).getCurrentItem());
        assertEquals(month, NamedaysListActivity.currentSelectedTab);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        RecyclerView list = page(month);
        // Day d of the month is at position d - 1, so today's row is today - 1.
        View todaysRow = row(list, today - 1);
        assertEquals(TestSupport.calendarNames(month + 1, today, TestSupport.US), text(todaysRow, R.id.nli_name));
        // Today's day number is red, while other days use colorPrimary.
        assertEquals(ContextCompat.getColor(activity, R.color.red), ((TextView) todaysRow.findViewById(R.id.cibl_day_tv)).getCurrentTextColor());
        // On the 1st, position 0 is today, so position 1 is used to get a row that is not today.
        View otherRow = row(list, today == 1 ? 1 : 0);
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimary), ((TextView) otherRow.findViewById(R.id.cibl_day_tv)).getCurrentTextColor());

        // Wraps December to January: for month 11, next is (11 + 1) % 12 = 0.
        int next = (month + 1) % 12;
        selectTab(next);
        assertEquals(next, NamedaysListActivity.currentSelectedTab);
        RecyclerView nextList = page(next);
        assertEquals(TestSupport.calendarNames(next + 1, 1, TestSupport.US), text(row(nextList, 0), R.id.nli_name));
        // Day 28 is at position 27, a day every month has.
        assertEquals(TestSupport.calendarNames(next + 1, 28, TestSupport.US), text(row(nextList, 27), R.id.nli_name));
    }

    @Test
    public void aChosenCountrysNamesReachTheList() {
        // The PL calendar is set before a new activity is built, so its list reads the new
        // preference.
        PrefManager.getInstance().setStringPreference(PrefManager.CALENDAR, "PL");
        activity = Robolectric.buildActivity(NamedaysListActivity.class).setup().get();
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        String names = TestSupport.calendarNames(month + 1, today, TestSupport.PL);
        // A non-empty expectation keeps the equality below from passing on two empty strings.
        assertFalse(names.isEmpty());
        assertEquals(names, text(row(page(month), today - 1), R.id.nli_name));
    }

    @Test
    public void editingADaysNamesSavesThemAndTheVisibleMonthShowsThem() {
        int other = (month + 1) % 12;
        selectTab(other);
        RecyclerView list = page(other);
        row(list, 2).performLongClick();
        // The long press opens the row's context menu, and the edit item is then selected directly
        // by its id.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.nlcm_edit));
        NamedayEditFragment edit = editDialog();

        ((TextView) edit.getView().findViewById(R.id.fne_nameday)).setText("");
        TestSupport.click(edit.getView().findViewById(R.id.fne_save_btn));
        // An empty name is refused with the mandatory-field error, and the dialog stays open.
        assertEquals(activity.getString(R.string.mandatory_field), ((TextView) edit.getView().findViewById(R.id.fne_nameday)).getError().toString());

        ((TextView) edit.getView().findViewById(R.id.fne_nameday)).setText("Alda, Brenda ");
        ((TextView) edit.getView().findViewById(R.id.fne_add_namedays)).setText("Cilda");
        TestSupport.click(edit.getView().findViewById(R.id.fne_save_btn));
        // A valid save closes the edit dialog.
        assertNull(editDialog());

        // Reads back the stored day that row position 2 shows, day 3 of month other + 1.
        NameDay saved = DBMS.getInstance(App.getContext()).fetchNamesDaysList(3, other + 1, null, Constants.SORTBY.DEFAULT).get(0);
        assertEquals("Alda, Brenda", saved.getNames());
        assertEquals("Cilda", saved.getAdditionalNames());
        // The visible page rebinds later, so the test waits for the new names in row 2.
        TestSupport.waitFor(() -> "Alda, Brenda".equals(text(row(list, 2), R.id.nli_name)));
        assertEquals("Cilda", text(row(list, 2), R.id.nli_nameday));
    }

    @Test
    public void meaningsDialogShowsTheDaysMeanings() {
        selectTab(1);
        // Tab 1 is February and position 13 is day 14, a day that has a meanings link.
        row(page(1), 13).performClick();
        View link = editDialog().getView().findViewById(R.id.fne_meanings);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();

        NamedaysMeaningsDialog meanings = meaningsDialog();
        // The meanings dialog labels its date as day then month name.
        assertEquals("14 February", text(meanings.getView(), R.id.fnmd_date));
        RecyclerView list = meanings.getView().findViewById(R.id.fnmd_recycler);
        TestSupport.waitFor(() -> list.getChildCount() == 1);
        assertEquals("Valentine", text(list.getChildAt(0), R.id.nmli_name));
        assertEquals("From the Latin valens: strong, healthy.", text(list.getChildAt(0), R.id.nmli_meaning));
    }

    @Test
    public void searchFindsADayByANameOfMoreThanTwoLetters() {
        activity.findViewById(R.id.nla_search_btn).performClick();
        View search = TestSupport.dialog(activity, NamedaysSearchDialog.TAG).getView();
        SearchView query = search.findViewById(R.id.fnsd_search_view);
        RecyclerView results = search.findViewById(R.id.fnsd_recycler);
        View nothingFound = search.findViewById(R.id.fnsd_message);

        // A query with no match shows the nothing-found message.
        query.setQuery("zzz", false);
        TestSupport.waitFor(() -> nothingFound.getVisibility() == View.VISIBLE);
        // A two-letter query shows neither the message nor the results, so queries that short are
        // not searched.
        query.setQuery("In", false);
        assertEquals(List.of(View.GONE, View.INVISIBLE), List.of(nothingFound.getVisibility(), results.getVisibility()));

        // The lower-case query matches exactly one day, the one calendarNames(9, 2, US) gives.
        query.setQuery("ingrid", false);
        TestSupport.waitFor(() -> results.getVisibility() == View.VISIBLE && results.getChildCount() == 1);
        assertEquals(TestSupport.calendarNames(9, 2, TestSupport.US), text(results.getChildAt(0), R.id.nli_name));
        results.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        results.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // Two taps, with the looper idled after each, still leave only one edit dialog open.
        assertEquals(1, activity.getFragmentManager().getFragments().stream().filter(f -> f instanceof NamedayEditFragment).count());
        assertEquals(TestSupport.calendarNames(9, 2, TestSupport.US), text(editDialog().getView(), R.id.fne_nameday));

        query.setQuery("Patrick", false);
        TestSupport.waitFor(() -> results.getChildCount() == 1 && "Patrick".equals(text(results.getChildAt(0), R.id.nli_name)));
        // A result for a day that has meanings opens the meanings dialog rather than the edit
        // form.
        results.getChildAt(0).performClick();
        assertEquals("17 March", text(meaningsDialog().getView(), R.id.fnmd_date));
    }

    @Test
    public void aSearchClosedWhileItRunsOrAnEditOfAMissingRowClosesQuietly() {
        List<Runnable> queued = new ArrayList<>();
        // AsyncTasks are queued instead of run, so the search is still pending when the dialog
        // closes.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        activity.findViewById(R.id.nla_search_btn).performClick();
        NamedaysSearchDialog search = TestSupport.dialog(activity, NamedaysSearchDialog.TAG);
        ((SearchView) search.getView().findViewById(R.id.fnsd_search_view)).setQuery("ingrid", false);
        TestSupport.click(search.getView().findViewById(R.id.fnsd_close_btn));
        // The queued search then runs after the close. The dialog must stay gone, and nothing must
        // fail.
        queued.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        assertNull(TestSupport.dialog(activity, NamedaysSearchDialog.TAG));

        NamedayEditFragment edit = new NamedayEditFragment();
        Bundle args = new Bundle();
        // A row id with no stored day makes the edit dialog close itself, so none is found.
        args.putLong(NamedayEditFragment.ARGS_ROW_ID, 100000);
        edit.setArguments(args);
        edit.show(activity.getFragmentManager(), NamedayEditFragment.TAG);
        assertNull(editDialog());
    }

    @Test
    public void randomNameDayShowsADayAndOpensItsMeaningsOrItsEdit() {
        PrefManager.getInstance().setStringPreference(PrefManager.CALENDAR, "LV");
        activity.findViewById(R.id.nla_random_btn).performClick();
        View random = TestSupport.dialog(activity, NamedayRandomizerDialog.TAG).getView();
        View result = random.findViewById(R.id.fnrd_random_result);
        // The result stays hidden until the first randomize.
        assertEquals(View.INVISIBLE, result.getVisibility());

        random.findViewById(R.id.fnrd_randomize_btn).findViewById(R.id.cbl_main_layout).performClick();
        // A progress indicator shows while a random day is being picked.
        assertEquals(View.VISIBLE, random.findViewById(R.id.fnrd_progress).getVisibility());
        TestSupport.waitFor(() -> result.getVisibility() == View.VISIBLE);
        String names = text(result, R.id.fnrd_nameday);
        // Finds the stored day whose names equal the shown text; get() fails the test if no day
        // matches.
        NameDay shown = DBMS.getInstance(App.getContext()).fetchNamesDaysList(-1, 0, null, Constants.SORTBY.DEFAULT)
                .stream().filter(day -> day.getNames().equals(names)).findFirst().get();
        // The day label shows getFday exactly as stored.
        assertEquals(shown.getFday(), text(result, R.id.cibl_day_tv));

        result.performClick();
        // A day without meanings opens its edit form, and a day with meanings opens the meanings
        // dialog.
        if (DBMS.getInstance(App.getContext()).fetchNamedaysMeanings(shown.getFmonth(), shown.getFday()).isEmpty()) {
            assertEquals(names, text(editDialog().getView(), R.id.fne_nameday));
        } else {
            // The meanings date starts with the day number, which is padded with %02d to match
            // getFday; for example, "7 March" becomes "07".
            assertEquals(shown.getFday(), String.format("%02d", Integer.parseInt(text(meaningsDialog().getView(), R.id.fnmd_date).split(" ")[0])));
        }
    }
}
