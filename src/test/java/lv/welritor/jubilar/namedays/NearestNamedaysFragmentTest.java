/*
 * Drives the nearest-name-days list fragment inside a bare AppCompatActivity. setUp adds one
 * contact for each of the next twelve name days and one 120 days away that must stay out. It
 * records the expected display order in names, then waits for the first rows. Helpers scroll to a
 * row and read its name or colour, pick a context-menu item after a long press, and wait for a
 * reload to settle. The menu test chains hide and show actions, so each step depends on the state
 * the previous one left.
 */
package lv.welritor.jubilar.namedays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.TestSupport;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.ui.fragments.NearestNamedaysFragment;

@RunWith(RobolectricTestRunner.class)
public class NearestNamedaysFragmentTest {

    private AppCompatActivity activity;
    private RecyclerView recycler;
    private final List<String> names = new ArrayList<>();

    /**
     * One contact for each of the next twelve name days (added latest first) and one whose name
     * day is four months away.
     */
    @Before
    public void setUp() {
        TestSupport.resetApp();
        TestSupport.withContacts();
        PrefManager.getInstance().setStringPreference(PrefManager.CALENDAR, "LV");
        // With period "1" the tests expect rows for days 0–11 and none for day 120.
        PrefManager.getInstance().setStringPreference(PrefManager.REMINDER_PERIOD, "1");
        TestSupport.addContact(firstNameOfRow(120) + " Liepa", "+37120000100", null);
        // Counting down and inserting at index 0 leaves names.get(i) as the contact for day i. For
        // example, day 11 is added first and ends at index 11. Phone numbers stay distinct, such
        // as "+37120000000" for day 0 and "+371200000011" for day 11.
        for (int days = 11; days >= 0; days--) {
            names.add(0, firstNameOfRow(days) + " Ozols");
            TestSupport.addContact(names.get(0), "+3712000000" + days, null);
        }

        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its recycler can be found on the next
        // line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new NearestNamedaysFragment()).commitNow();
        recycler = activity.findViewById(R.id.fnn_recycler);
        // The list loads asynchronously, so the tests start only once at least one row is laid
        // out.
        TestSupport.waitFor(() -> recycler.getChildCount() > 0);
    }

    /**
     * The first name of the LV column of the calendarNames row the given days from today.
     */
    static String firstNameOfRow(int days) {
        // Keeps the first comma-separated name, trimmed; "A, B" gives "A".
        return TestSupport.calendarNamesIn(days, TestSupport.LV).split(",")[0].trim();
    }

    private View row(int position) {
        return NamedaysListActivityTest.row(recycler, position);
    }

    /**
     * The name views of the rows the list shows once scrolled to the given row, by row.
     */
    private Map<Integer, TextView> shown(int scrollTo) {
        row(scrollTo);
        LinearLayoutManager layout = (LinearLayoutManager) recycler.getLayoutManager();
        Map<Integer, TextView> rows = new TreeMap<>();
        // Only laid-out rows have view holders, so just the visible range is read. The TreeMap
        // keeps positions in order.
        for (int position = layout.findFirstVisibleItemPosition(); position <= layout.findLastVisibleItemPosition(); position++) {
            rows.put(position, recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.nnli_name));
        }
        return rows;
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.nnli_name)).getText().toString();
    }

    private int nameColor(int position) {
        return ((TextView) row(position).findViewById(R.id.nnli_name)).getCurrentTextColor();
    }

    private void longPressAndSelect(int position, int menuItemId) {
        row(position).performLongClick();
        // The selection is sent as a context-menu item, as the menu opened by the long press would
        // send it.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(menuItemId));
    }

    private void reloaded(int rows) {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.fnn_swiperefresh);
        // Both conditions are waited on: the spinner must have stopped and the item count must
        // match, so the check runs against the finished reload.
        TestSupport.waitFor(() -> !swipe.isRefreshing() && recycler.getAdapter().getItemCount() == rows);
    }

    @Test
    public void listsContactsWhoseNameDayComesWithinThePeriodSoonestFirst() {
        assertEquals(12, recycler.getAdapter().getItemCount());
        // The three end rows give the first, middle and last screens, because not all twelve rows
        // are visible at once.
        for (int end : new int[]{0, 6, 11}) {
            shown(end).forEach((position, name) -> assertEquals(names.get(position), name.getText().toString()));
        }
        // The name-day column of the first row must begin with that contact's first name.
        assertEquals(names.get(0).split(" ")[0], ((TextView) row(0).findViewById(R.id.nnli_nameday)).getText().toString().split(",")[0]);
    }

    @Test
    public void aTapOnARowWithNoPositionYetIsIgnored() {
        // A holder that was created but never bound has no adapter position, and clicking it must
        // start no activity.
        recycler.getAdapter().createViewHolder(recycler, 0).itemView.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void longPressMenuHidesAndShowsAContactsNameDay() {
        int normal = ContextCompat.getColor(activity, R.color.colorText);
        int grey = ContextCompat.getColor(activity, R.color.disabled);

        longPressAndSelect(0, R.id.nnlcm_hide_nameday_for_contact);
        // While hidden records are not shown, hiding the first contact removes its row, and the
        // second contact moves to the top.
        TestSupport.waitFor(() -> recycler.getAdapter().getItemCount() == 11 && names.get(1).equals(name(0)));

        // Showing hidden records brings the list back to 12, with the hidden contact kept but
        // greyed.
        longPressAndSelect(0, R.id.nnlcm_show_hidden_records);
        reloaded(12);
        longPressAndSelect(1, R.id.nnlcm_hide_nameday_for_contact);
        longPressAndSelect(2, R.id.nnlcm_hide_nameday_for_contact);
        // Rows 0–2 are now hidden and must be grey, and every other visible row normal.
        for (int end : new int[]{0, 6, 11}) {
            shown(end).forEach((position, name) -> assertEquals(position < 3 ? grey : normal, name.getCurrentTextColor()));
        }

        longPressAndSelect(0, R.id.nnlcm_show_nameday_for_contact);
        TestSupport.waitFor(() -> nameColor(0) == normal);

        // After confirming the alert, the first and last rows are both expected grey.
        longPressAndSelect(0, R.id.nnlcm_hide_all_contact);
        TestSupport.acceptAlert();
        reloaded(12);
        assertEquals(List.of(grey, grey), List.of(nameColor(0), nameColor(11)));

        // The show-all action, once confirmed, must return both rows to the normal colour.
        longPressAndSelect(0, R.id.nnlcm_show_all_namedays_for_all_contact);
        TestSupport.acceptAlert();
        reloaded(12);
        assertEquals(List.of(normal, normal), List.of(nameColor(0), nameColor(11)));

        longPressAndSelect(0, R.id.nnlcm_hide_nameday_for_contact);
        // With one contact hidden again, turning hidden records off drops its row, leaving 11.
        longPressAndSelect(0, R.id.nnlcm_hide_hidden_records);
        reloaded(11);
        assertEquals(names.get(1), name(0));
    }
}
