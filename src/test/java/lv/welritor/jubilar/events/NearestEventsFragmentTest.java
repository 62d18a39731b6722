/*
 * Robolectric tests that host NearestEventsFragment alone in a plain AppCompatActivity, store
 * events through TestSupport, and then drive the list's rows, reminder bell and add and edit
 * dialogs with clicks. Each test checks both the rendered RecyclerView and the ImportantDate
 * records read back from the DBMS singleton. setUp resets the app, clears the static
 * EventsListActivity.currentSelectedTab and fixes the important-dates period preference, so the
 * tab reads the same period whenever it opens. The row helpers look a row up by its index in
 * names(), so row, bell and reloaded all depend on the child order that shownNames reads.
 */
package lv.welritor.jubilar.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.TestSupport;
import lv.welritor.jubilar.adapter.NearestImportantDatesAdapter;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.ImportantDate;
import lv.welritor.jubilar.ui.activities.EventsListActivity;
import lv.welritor.jubilar.ui.fragments.EventAddFragment;
import lv.welritor.jubilar.ui.fragments.EventEditFragment;
import lv.welritor.jubilar.ui.fragments.NearestEventsFragment;

/**
 * Home tab 3: the upcoming important dates, their reminder bell, and adding, editing and deleting
 * an event through its dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class NearestEventsFragmentTest {

    /**
     * The built-in US holidays the list should include; the first test counts how many appear
     * rather than requiring all four.
     */
    private static final List<String> BUILT_IN_US = Arrays.asList("New Year's Day", "Independence Day", "Veterans Day", "Christmas Day");

    private DBMS dbms;
    private AppCompatActivity activity;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        // currentSelectedTab is static, so a value set by an earlier test in the same JVM would
        // carry over; -1 clears it before each test.
        EventsListActivity.currentSelectedTab = -1;
        dbms = DBMS.getInstance(App.getContext());
        // Fixes the period preference, so which stored dates fall inside the period does not
        // depend on a default value.
        PrefManager.getInstance().setStringPreference(PrefManager.PERIOD_IMPORTANT_DATES, "12");
    }

    /**
     * The names the list shows, read from its bound rows.
     */
    static List<String> shownNames(RecyclerView list, int nameId) {
        List<String> names = new ArrayList<>();
        // Children exist only after a measure and layout pass. An exact 1080 by 100000 size makes
        // the list tall enough that the rows the tests use are laid out as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child index i is the i-th visible row, and row() relies on this index to map a name
            // back to its view.
            names.add(((TextView) list.getChildAt(i).findViewById(nameId)).getText().toString());
        }
        return names;
    }

    private void openTab() {
        // A bare AppCompatActivity means no pager or other tab is involved, only this fragment.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so fnid_recycler can be found on the very
        // next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new NearestEventsFragment()).commitNow();
        recycler = activity.findViewById(R.id.fnid_recycler);
        // Polls until an adapter is attached and the list is visible, which the tests treat as the
        // data having loaded.
        TestSupport.waitFor(() -> recycler.getAdapter() != null && recycler.getVisibility() == View.VISIBLE);
    }

    private List<String> names() {
        return shownNames(recycler, R.id.nidli_name);
    }

    private View row(String name) {
        List<String> names = names();
        // The message includes the current names, so a missing row shows what was listed instead.
        assertTrue(name + " in " + names, names.contains(name));
        // indexOf returns the first match, so if two rows share a name, the upper one is used.
        return recycler.getChildAt(names.indexOf(name));
    }

    private int bell(String name) {
        // Yields the drawable resource id the row's icon shows, which the bell test compares with
        // the alarm on and off drawables.
        return TestSupport.image(row(name), R.id.nidli_reminder_icon);
    }

    private void reloaded(String name, boolean shown) {
        // Waits until the name's presence equals shown: true waits for a row to appear, false
        // waits for it to go.
        TestSupport.waitFor(() -> names().contains(name) == shown);
    }

    @Test
    public void listsTheUpcomingBuiltInAndOwnDatesWithinThePeriod() {
        // Graduation, at TestSupport.date(0, 1), is expected inside the period. Far trip, at
        // date(1, 30), is expected outside it.
        TestSupport.addEvent("Graduation", "", TestSupport.date(0, 1), false, false);
        TestSupport.addEvent("Far trip", "", TestSupport.date(1, 30), false, false);
        openTab();

        List<String> names = names();
        assertTrue(names.contains("Graduation"));
        assertFalse(names.contains("Far trip"));
        // Counts how many of the four built-in names are listed; the assertion below needs three
        // of them.
        int builtIn = 0;
        for (String name : BUILT_IN_US) {
            builtIn += names.contains(name) ? 1 : 0;
        }
        // Four yearly dates far apart: at most one falls in the last days of the year the 360-day period leaves out.
        assertTrue(names.toString(), builtIn >= 3);
    }

    @Test
    public void theBellTogglesTheEventsReminder() {
        long id = TestSupport.addEvent("Graduation", "", TestSupport.date(0, 1), false, false);
        openTab();

        // The stored event starts with its reminder on, so the first click turns it off. The
        // database changes at once, but the icon is awaited because the row rebinds later.
        row("Graduation").findViewById(R.id.nidli_reminder_icon).performClick();
        assertFalse(dbms.fetchImportantDate(id).isReminderOn());
        TestSupport.waitFor(() -> bell("Graduation") == R.drawable.ic_alarm_off_24dp);

        // A second click turns the reminder back on, and the icon returns to the alarm-on
        // drawable.
        row("Graduation").findViewById(R.id.nidli_reminder_icon).performClick();
        assertTrue(dbms.fetchImportantDate(id).isReminderOn());
        TestSupport.waitFor(() -> bell("Graduation") == R.drawable.ic_alarm_on_24dp);
    }

    @Test
    public void theAddButtonCreatesAnEventShownInTheTabAndInItsMonth() {
        openTab();
        activity.findViewById(R.id.fnid_add_event).performClick();
        DialogFragment add = TestSupport.dialog(activity, EventAddFragment.TAG);
        View form = add.getView();
        ((TextView) form.findViewById(R.id.vca_autocomplete)).setText("Graduation");
        ((TextView) form.findViewById(R.id.fee_descr)).setText("school");
        // One click turns on yearly repetition, which is checked below through
        // isRepeatedEveryYear.
        form.findViewById(R.id.fee_switch_repeat).performClick();
        TestSupport.click(form.findViewById(R.id.fee_save_btn));

        reloaded("Graduation", true);
        // Reads all stored events with the same arguments used throughout this file and picks the
        // new event by name; get() fails the test if it is absent.
        ImportantDate created = dbms.fetchEvents(-1, -1, -1, null, false, null).stream()
                .filter(d -> d.getName().equals("Graduation")).findFirst().get();
        assertEquals("school", created.getDescr());
        // No date was typed in, so the saved event must carry the form's default date. The date
        // string from index 5 onward must equal month and day joined by a dash.
        assertEquals(TestSupport.date(0, 0).substring(5), created.getFmonth() + "-" + created.getFday());
        // The reminder is on without being touched, and repetition is on from the single click
        // above.
        assertTrue(created.isRepeatedEveryYear() && created.isReminderOn());

        // Opens the events list screen to check that the new event also reaches its month page,
        // using the helper from EventsListActivityTest.
        EventsListActivity list = Robolectric.buildActivity(EventsListActivity.class).setup().get();
        RecyclerView month = EventsListActivityTest.visibleMonthList(list);
        TestSupport.waitFor(() -> shownNames(month, R.id.eli_name).contains("Graduation"));
    }

    @Test
    public void aSaveWithAnEmptyNameIsRefused() {
        openTab();
        activity.findViewById(R.id.fnid_add_event).performClick();
        DialogFragment add = TestSupport.dialog(activity, EventAddFragment.TAG);
        // Saves with the name field left empty.
        TestSupport.click(add.getView().findViewById(R.id.fee_save_btn));

        // The dialog is still added, which shows the save was refused rather than closing the
        // form.
        assertTrue(add.isAdded());
        // No event with an empty name reached the database either.
        assertTrue(dbms.fetchEvents(-1, -1, -1, null, false, null).stream().noneMatch(d -> d.getName().isEmpty()));
    }

    @Test
    public void tappingAnEventEditsItAndDeleteAfterConfirmingRemovesIt() {
        long id = TestSupport.addEvent("Graduation", "", TestSupport.date(0, 1), false, false);
        openTab();

        // Tapping a row opens the edit dialog for that event.
        row("Graduation").performClick();
        View form = TestSupport.dialog(activity, EventEditFragment.TAG).getView();
        // The add and edit forms share the fee_ view ids, so the title is what shows that this is
        // the edit form.
        assertEquals(App.getContext().getString(R.string.title_editimportantdate), ((TextView) form.findViewById(R.id.fee_title)).getText().toString());
        ((TextView) form.findViewById(R.id.vca_autocomplete)).setText("Prom");
        TestSupport.click(form.findViewById(R.id.fee_save_btn));
        reloaded("Prom", true);
        assertEquals("Prom", dbms.fetchImportantDate(id).getName());

        row("Prom").performClick();
        // Delete only asks for confirmation; acceptAlert confirms it, and only then is the row
        // removed.
        TestSupport.dialog(activity, EventEditFragment.TAG).getView().findViewById(R.id.fee_delete).performClick();
        TestSupport.acceptAlert();
        reloaded("Prom", false);
        // fetchImportantDate returns null once the id is deleted.
        assertNull(dbms.fetchImportantDate(id));
    }

    @Test
    public void aTapOnARowWithNoPositionYetIsIgnored() {
        openTab();
        // A holder made by createViewHolder was never bound, so it has no adapter position.
        // Clicking it must not open an edit dialog.
        recycler.getAdapter().createViewHolder(recycler, 0).itemView.performClick();
        assertNull(TestSupport.dialog(activity, EventEditFragment.TAG));
    }

    @Test
    public void restoringTheDefaultImageAfterPickingOneStoresNoPickedImage() {
        // Graduation is stored beforehand, so the image restore is exercised on the add path
        // (Prom) and on the edit path (Graduation).
        long id = TestSupport.addEvent("Graduation", "", TestSupport.date(0, 1), false, false);
        openTab();
        activity.findViewById(R.id.fnid_add_event).performClick();
        DialogFragment add = TestSupport.dialog(activity, EventAddFragment.TAG);
        ((TextView) add.getView().findViewById(R.id.vca_autocomplete)).setText("Prom");
        pickImageAndRestoreTheDefault(add);
        TestSupport.click(add.getView().findViewById(R.id.fee_save_btn));
        reloaded("Prom", true);

        row("Graduation").performClick();
        DialogFragment edit = TestSupport.dialog(activity, EventEditFragment.TAG);
        pickImageAndRestoreTheDefault(edit);
        TestSupport.click(edit.getView().findViewById(R.id.fee_save_btn));

        // Both events are saved with an empty custom image after the default was restored.
        assertEquals("", dbms.fetchImportantDate(id).getCustomImage());
        assertEquals("", dbms.fetchEvents(-1, -1, -1, null, false, null).stream()
                .filter(d -> d.getName().equals("Prom")).findFirst().get().getCustomImage());
    }

    private void pickImageAndRestoreTheDefault(DialogFragment form) {
        // The shadow content resolver maps this content URI to a stub PNG, so the form can open it
        // as if it came from the gallery.
        Uri picked = Uri.parse("content://media/external/images/media/1");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return new FileInputStream("stubs/photos/cake_ivan.png");
            } catch (FileNotFoundException e) {
                // A missing stub file fails the test as an assertion, because the supplier lambda
                // cannot throw the checked exception.
                throw new AssertionError(e);
            }
        });
        // Delivers the pick result straight to the form's onActivityResult, with no real picker
        // involved.
        form.onActivityResult(10001, Activity.RESULT_OK, new Intent().setData(picked));
        View restore = form.getView().findViewById(R.id.fee_restore_image_button);
        // The restore button must be visible once an image has been picked; clicking it then
        // brings back the default image.
        assertEquals(View.VISIBLE, restore.getVisibility());
        restore.performClick();
    }

    @Test
    public void anEditDialogGivenOnlyTheEventAndCancelledLeavesItAsItWasAndOneForAMissingEventCloses() {
        TestSupport.addEvent("Graduation", "", TestSupport.date(0, 1), false, false);
        // The event is read back through fetchNearestImportantDates, so the dialog gets the same
        // kind of object the list passes.
        ImportantDate date = dbms.fetchNearestImportantDates().stream().filter(d -> d.getName().equals("Graduation")).findFirst().get();
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        EventEditFragment edit = new EventEditFragment();
        Bundle args = new Bundle();
        // Only the event object is passed and no id, which is the first of the two argument forms
        // tested here.
        args.putSerializable(EventEditFragment.ARGS_EVENT_DATA, date);
        edit.setArguments(args);
        edit.show(activity.getFragmentManager(), EventEditFragment.TAG);

        View form = TestSupport.dialog(activity, EventEditFragment.TAG).getView();
        assertEquals("Graduation", TestSupport.text(form, R.id.vca_autocomplete));
        form.findViewById(R.id.fee_switch_remidner).performClick();
        form.findViewById(R.id.fee_switch_repeat).performClick();
        TestSupport.click(form.findViewById(R.id.fee_cancel_btn));
        // Both switches were toggled and then cancelled, so the passed object's reminder and
        // repeat flags must be unchanged.
        assertTrue(date.isReminderOn());
        assertFalse(date.isRepeatedEveryYear());

        EventEditFragment missing = new EventEditFragment();
        Bundle idOnly = new Bundle();
        // The args hold only an id with no stored event. The dialog closes itself, so no
        // EventEditFragment is found afterwards.
        idOnly.putLong(EventEditFragment.ARGS_EVENT_ID, 100000);
        missing.setArguments(idOnly);
        missing.show(activity.getFragmentManager(), EventEditFragment.TAG);
        assertNull(TestSupport.dialog(activity, EventEditFragment.TAG));
    }

    @Test
    public void aRecycledRowShowsNoCountryForAOneOffEvent() {
        // Starts from the built-in nearest dates, then appends the one-off event, so it is the
        // last position.
        List<ImportantDate> dates = dbms.fetchNearestImportantDates();
        TestSupport.addEvent("Graduation", "", TestSupport.date(0, 1), false, false);
        dates.add(dbms.fetchNearestImportantDates().stream().filter(d -> d.getName().equals("Graduation")).findFirst().get());
        NearestImportantDatesAdapter<ImportantDate> adapter = new NearestImportantDatesAdapter<>(App.getContext(), dates, null);
        // A FrameLayout inside a real activity serves as the parent the row is inflated into.
        FrameLayout parent = new FrameLayout(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        NearestImportantDatesAdapter.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        TextView country = holder.itemView.findViewById(R.id.nidli_event_country);

        adapter.onBindViewHolder(holder, 0);
        // The first built-in date has a non-empty country, so the rebind below has old text to
        // clear.
        assertFalse(dates.get(0).getCountry(App.getContext()).isEmpty());
        assertEquals(dates.get(0).getCountry(App.getContext()), country.getText().toString());
        // Rebinding the same holder to the one-off event must clear the country text rather than
        // leave the previous row's value.
        adapter.onBindViewHolder(holder, dates.size() - 1);
        assertEquals("", country.getText().toString());
    }
}
