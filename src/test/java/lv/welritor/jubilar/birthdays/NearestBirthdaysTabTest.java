/*
 * Tests the nearest-birthdays tab inside a plain AppCompatActivity, seeded in setUp with four
 * contacts and one important date on today. The rows are expected soonest first, with the today
 * panel above them. Each test reads rows through Ui.row, which lays the list out so its holders
 * are bound. The list fills after the fragment is committed, so setUp and several tests poll with
 * TestSupport.waitFor instead of asserting at once. The tests cover a row's text fitting one line,
 * the date block's dialog opening once, an edit that reorders the list, and reloads by a new tab
 * or by pull-to-refresh.
 */
package lv.welritor.jubilar.birthdays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.TestSupport;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.helpers.PermissionsManager;
import lv.welritor.jubilar.model.ImportantDate;
import lv.welritor.jubilar.ui.fragments.BirthdayEditFragment;
import lv.welritor.jubilar.ui.fragments.NearestBirthdaysFragment;
import lv.welritor.jubilar.ui.fragments.dialogs.DateInfoDialog;
import lv.welritor.jubilar.utils.DateAndTimeUtils;

/**
 * Home tab 1, hosted as the main screen hosts it.
 */
@RunWith(RobolectricTestRunner.class)
public class NearestBirthdaysTabTest {

    /**
     * Bare activity that hosts the fragment in android.R.id.content, so the tab runs as on the
     * main screen but without the rest of that screen.
     */
    private AppCompatActivity activity;
    private NearestBirthdaysFragment fragment;
    /**
     * Root view of the fragment. Every view lookup in the tests starts here.
     */
    private View tab;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        TestSupport.withContacts();
        // Only two rows are expected below, so only Anna (second argument 0) and Karlis (20) fall
        // in the listed range. Their first arguments match the ages the rows show, 30 and 41.
        TestSupport.addContact("Anna Berzina", "+37120000001", TestSupport.date(-30, 0));
        TestSupport.addContact("Karlis Ozols", "+37120000002", TestSupport.date(-41, 20));
        // Peteris, with second argument 100, and Zane, with no date, are expected to stay out of
        // the two-row list.
        TestSupport.addContact("Peteris Liepa", "+37120000003", TestSupport.date(-25, 100));
        TestSupport.addContact("Zane Kalna", "+37120000004", null);
        Calendar today = Calendar.getInstance();
        // Day and month of today, zero-padded with the month made 1-based: Calendar.MONTH 2
        // becomes "03". This puts "Flag day" among today's important dates in the expanded panel.
        DBMS.getInstance(App.getContext()).createImportantDate(new ImportantDate(0, String.format("%02d", today.get(Calendar.DATE)),
                String.format("%02d", today.get(Calendar.MONTH) + 1), "", "Flag day", "", 0, null, true, "US", null, null, 0, true, true, false));
        PermissionsManager.getInstance().isPermissionsGranted();

        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        fragment = new NearestBirthdaysFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        tab = fragment.getView();
        // The adapter is set only after the commit, so rows are read only once it exists.
        TestSupport.waitFor(() -> recycler().getAdapter() != null);
    }

    private RecyclerView recycler() {
        // Looked up again on each call, so it also finds the list after a reload has rebound it.
        return tab.findViewById(R.id.fnb_recycler);
    }

    @Test
    public void listsTheComingBirthdaysSoonestFirstUnderTodaysPanel() {
        // Anna comes first because her second date argument, 0, is smaller than Karlis's 20.
        assertEquals(2, recycler().getAdapter().getItemCount());
        View first = Ui.row(recycler(), 0);
        assertEquals("Anna Berzina", TestSupport.text(first, R.id.nbli_name));
        assertEquals("30", TestSupport.text(first, R.id.nbli_turns));
        assertFalse(TestSupport.text(first, R.id.czsdl_sign_name).isEmpty());
        View second = Ui.row(recycler(), 1);
        assertEquals("Karlis Ozols", TestSupport.text(second, R.id.nbli_name));
        assertEquals("41", TestSupport.text(second, R.id.nbli_turns));

        // Collapsed, the panel's inline text is today's date. After the expand click it switches
        // to the "today" string and the events layout shows.
        assertEquals(DateAndTimeUtils.getTodayDateInline(), TestSupport.text(tab, R.id.fnb_today_inline_text));
        tab.findViewById(R.id.fnb_expand_layout).performClick();
        assertEquals(View.VISIBLE, tab.findViewById(R.id.fnb_todays_events_layout).getVisibility());
        assertEquals(activity.getString(R.string.today), TestSupport.text(tab, R.id.fnb_today_inline_text));
        assertFalse(TestSupport.text(tab, R.id.fnb_nameday).isEmpty());
        assertEquals("Flag day", TestSupport.text(Ui.row(tab.findViewById(R.id.fnb_recycler_important_dates), 0), R.id.tidli_name));
    }

    /**
     * Native graphics mode measures real text, so getLineCount reflects actual wrapping instead of
     * a stubbed layout.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRowShowsItsSignYearAndMoonPhaseOnA360dpScreen() {
        View first = Ui.row(recycler(), 0);
        // 360 dp in pixels for the test display. At density 2.0 this gives 720 px.
        int width = (int) (360 * first.getResources().getDisplayMetrics().density);
        // The width is exact and the height is unspecified, so the row takes its natural height
        // and each text view wraps only if its text is wider than the row allows.
        first.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        first.layout(0, 0, width, first.getMeasuredHeight());
        for (int id : new int[]{R.id.czsdl_sign_name, R.id.czsdl_year_name, R.id.czsdl_moon_phase_descr}) {
            TextView text = first.findViewById(id);
            assertFalse(text.getText().toString().isEmpty());
            // One line each means sign, year and moon phase fit the 360 dp width unwrapped.
            assertEquals(1, text.getLineCount());
        }
    }

    @Test
    public void theDateBlockOpensOneDateInfoDialogWithTheMoonPhases() {
        // The second click must not stack a second dialog. Idling after each click runs the
        // fragment transaction the click queued.
        tab.findViewById(R.id.fnb_today_date_block).performClick();
        Ui.idle();
        tab.findViewById(R.id.fnb_today_date_block).performClick();
        Ui.idle();

        // DateInfoDialog lives in the platform fragment manager, not the support one, so it is
        // counted there.
        long open = activity.getFragmentManager().getFragments().stream().filter(f -> f instanceof DateInfoDialog).count();
        assertEquals(1, open);
        DateInfoDialog dialog = (DateInfoDialog) activity.getFragmentManager().findFragmentByTag(DateInfoDialog.TAG);
        // The dialog's list is expected to hold 90 rows.
        assertEquals(90, ((RecyclerView) dialog.getView().findViewById(R.id.fdid_recycler)).getAdapter().getItemCount());
        assertFalse(TestSupport.text(dialog.getView(), R.id.fdid_moon_phase_descr).isEmpty());
    }

    @Test
    public void aBirthdayEditedFromTheTabReordersTheList() {
        // The right part of the first row, Anna's, opens the birthday editor.
        Ui.row(recycler(), 0).findViewById(R.id.nbli_right_div).performClick();
        BirthdayEditFragment edit = TestSupport.dialog(activity, BirthdayEditFragment.TAG);
        Calendar later = Calendar.getInstance();
        // Twenty-five days ahead is later than Karlis's offset of 20, so after saving Anna must
        // drop to second place.
        later.add(Calendar.DATE, 25);
        TestSupport.pickDate(edit.getView().findViewById(R.id.fbe_birthday), 1992, later.get(Calendar.MONTH) + 1, later.get(Calendar.DATE));
        TestSupport.click(edit.getView().findViewById(R.id.fbe_save_btn));

        // Saving reloads the list asynchronously, so the test polls until Karlis heads it.
        TestSupport.waitFor(() -> "Karlis Ozols".equals(TestSupport.text(Ui.row(recycler(), 0), R.id.nbli_name)));
        assertEquals("Anna Berzina", TestSupport.text(Ui.row(recycler(), 1), R.id.nbli_name));
    }

    @Test
    public void aTapOnARowWithNoPositionYetIsIgnored() {
        // A holder created but never bound has no adapter position. Its click must be ignored
        // rather than open an editor for an unknown row.
        recycler().getAdapter().createViewHolder(recycler(), 0).itemView.findViewById(R.id.nbli_right_div).performClick();
        assertNull(TestSupport.dialog(activity, BirthdayEditFragment.TAG));
    }

    @Test
    public void aTabOpenedAgainShowsTheContactsTheFirstOneRead() {
        // A second activity and fragment over the same data must show the same two contacts once
        // its own refresh indicator stops.
        AppCompatActivity again = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        NearestBirthdaysFragment second = new NearestBirthdaysFragment();
        again.getSupportFragmentManager().beginTransaction().add(android.R.id.content, second).commitNow();
        SwipeRefreshLayout swipe = second.getView().findViewById(R.id.bf_swiperefresh);
        TestSupport.waitFor(() -> !swipe.isRefreshing());

        RecyclerView list = second.getView().findViewById(R.id.fnb_recycler);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Anna Berzina", TestSupport.text(Ui.row(list, 0), R.id.nbli_name));
        assertEquals("Karlis Ozols", TestSupport.text(Ui.row(list, 1), R.id.nbli_name));
    }

    @Test
    public void pullToRefreshReadsContactsAddedMeanwhile() {
        // Second argument 3 falls between Anna's 0 and Karlis's 20, so Maris is expected at
        // position 1 of three rows.
        TestSupport.addContact("Maris Egle", "+37120000005", TestSupport.date(-20, 3));
        // Called directly, as the swipe gesture would. The count reaching 3 shows the refresh
        // re-read the contacts rather than reusing the earlier list.
        fragment.onRefresh();

        TestSupport.waitFor(() -> recycler().getAdapter().getItemCount() == 3);
        assertEquals("Maris Egle", TestSupport.text(Ui.row(recycler(), 1), R.id.nbli_name));
    }
}
