/*
 * Tests the month calendar screen: the weekday header, the grid of day cells, and the expandable
 * list of the month's birthdays, name days and important dates. setUp enables both calendar
 * preferences and seeds an important date on the 15th of the current month. It also adds one
 * contact with a birthday and one whose first name is taken from a name day in this month, so each
 * group has an entry. Each test opens the activity through open(), whose awaitLoad waits for the
 * loading dialog to go before reading views. The same wait follows every month change, menu toggle
 * or save, because each of them reloads the month. groups() flattens the expandable list into
 * titles and indented child names for order checks.
 */
package lv.welritor.jubilar.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.TestSupport;
import lv.welritor.jubilar.adapter.CalendarGridAdapter;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.CalendarGridDto;
import lv.welritor.jubilar.model.ImportantDate;
import lv.welritor.jubilar.model.NameDay;
import lv.welritor.jubilar.ui.activities.CalendarEventsActivity;
import lv.welritor.jubilar.ui.fragments.EventEditFragment;
import lv.welritor.jubilar.ui.views.CalendarGridItemView;
import lv.welritor.jubilar.utils.Constants;

/**
 * The month calendar: the grid of the month under its weekday header, the month's important dates,
 * birthdays and name days below it, moving between months, the week's first day, and opening an
 * entry.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarEventsActivityTest {

    /**
     * Captured once per test instance, so every expected value is derived from the same instant as
     * the seeded data.
     */
    private final Calendar today = Calendar.getInstance();
    /**
     * The 15th of the current month as yyyy-MM-dd. Calendar.MONTH is 0-based, so month index 2
     * prints as 03. Locale.US keeps the digits ASCII whatever the default locale.
     */
    private final String eventDate = String.format(Locale.US, "%d-%02d-15", today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1);
    private String namedayName;
    private CalendarEventsActivity activity;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        TestSupport.withContacts();
        PrefManager.getInstance().setBooleanPreference("SHOW_BIRTHDAYS_IN_CALENDAR", true);
        PrefManager.getInstance().setBooleanPreference("SHOW_NAMEDAYS_IN_CALENDAR", true);
        TestSupport.addEvent("Graduation", "", eventDate, false, false);
        // Day -1 asks for any day in the current month. The returned first name is then used in a
        // contact's name so that contact shows under the name-day group.
        namedayName = firstNamedayName(-1, today.get(Calendar.MONTH) + 1);
        TestSupport.addContact("Qwerty Birthday", "111", TestSupport.date(-30, 0));
        // Second argument 183 keeps this contact's birthday out of the current month, so the
        // birthday group below holds only "Qwerty Birthday".
        TestSupport.addContact(namedayName + " Qwerty", "222", TestSupport.date(-20, 183));
    }

    /**
     * The first name of the first name day with names on the day (-1: any) of a 1-based month.
     */
    public static String firstNamedayName(int day, int month) {
        // Entries whose names are blank are skipped. The first name of the first non-blank entry
        // is returned trimmed, or null if the month has none.
        for (NameDay nameDay : DBMS.getInstance(App.getContext()).fetchNamesDaysList(day, month, null, Constants.SORTBY.DEFAULT)) {
            if (!nameDay.getNames().trim().isEmpty()) {
                return nameDay.getNamesAsArray()[0].trim();
            }
        }
        return null;
    }

    /**
     * Group titles, each followed by its rows' names, as the expandable list's adapter binds them.
     */
    public static List<String> groups(ExpandableListView list) {
        // Groups are bound as expanded and children with a null convert view, so every call builds
        // fresh views from the adapter as it stands.
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> shown = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            shown.add(((TextView) adapter.getGroupView(g, true, null, list).findViewById(R.id.celh_title)).getText().toString());
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Children are prefixed with two spaces so a child can never equal a group title
                // in the flat list. Callers search for "  Graduation", not "Graduation".
                shown.add("  " + ((TextView) adapter.getChildView(g, c, false, null, list).findViewById(R.id.celi_name)).getText().toString());
            }
        }
        return shown;
    }

    private void open() {
        activity = Robolectric.buildActivity(CalendarEventsActivity.class).setup().get();
        awaitLoad();
    }

    private void awaitLoad() {
        // Idling first runs the work the last action posted, which may show the loading dialog.
        // Only then is waiting for the dialog's absence meaningful.
        ShadowLooper.idleMainLooper();
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("loadingDialogFr") == null);
        // A second idle runs whatever the end of loading posted, so grid and list reads see the
        // finished month.
        ShadowLooper.idleMainLooper();
    }

    private String monthName() {
        return ((TextView) activity.findViewById(R.id.cea_month_name)).getText().toString();
    }

    private String title(Calendar month) {
        // Formats the month as "MMMM yyyy" in the activity's own locale and upper-cases it,
        // matching the month name the screen shows.
        return new SimpleDateFormat("MMMM yyyy", activity.getResources().getConfiguration().getLocales().get(0)).format(month.getTime()).toUpperCase();
    }

    private CalendarGridAdapter grid() {
        return (CalendarGridAdapter) ((GridView) activity.findViewById(R.id.cea_calendar_grid)).getAdapter();
    }

    /**
     * The grid position of the month's 1st.
     */
    private int offset() {
        // Cells before the 1st belong to the previous month and are hidden, so the first visible
        // cell is the 1st. Returns -1 if every cell is hidden.
        List<CalendarGridDto> items = grid().getItems();
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isHidden()) {
                return i;
            }
        }
        return -1;
    }

    private String headerCell(int position) {
        GridView header = activity.findViewById(R.id.cea_calendar_header);
        // Binds a fresh header view for the position and reads its weekday text.
        return ((TextView) header.getAdapter().getView(position, null, header).findViewById(R.id.dpchi_weekday)).getText().toString();
    }

    private View child(String name) {
        ExpandableListView list = activity.findViewById(R.id.cea_listview);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                if (((TextView) row.findViewById(R.id.celi_name)).getText().toString().equals(name)) {
                    return row;
                }
            }
        }
        // Fails with the whole flattened list in the message, so a missing entry shows what was
        // listed instead.
        throw new AssertionError(name + " not in " + groups(list));
    }

    @Test
    public void showsTheMonthUnderItsWeekdaysWithTheImportantDateMarkedAndTheMonthsEventsGrouped() {
        open();

        assertEquals(title(today), monthName());
        String[] weekdays = DateFormatSymbols.getInstance(activity.getResources().getConfiguration().getLocales().get(0)).getShortWeekdays();
        // With the default Monday-first week, the header starts with Monday and ends with Sunday.
        assertEquals(weekdays[Calendar.MONDAY], headerCell(0));
        assertEquals(weekdays[Calendar.SUNDAY], headerCell(6));

        Calendar first = (Calendar) today.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        List<CalendarGridDto> items = grid().getItems();
        // Maps DAY_OF_WEEK to a Monday-first column. Monday is 2 and gives (2+5)%7 = 0. Sunday is
        // 1 and gives 6.
        assertEquals((first.get(Calendar.DAY_OF_WEEK) + 5) % 7, offset());
        // The grid always ends on a full week, so its size is a multiple of 7.
        assertEquals(0, items.size() % 7);
        for (int day = 1; day <= today.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
            // Each day of the month has to sit at offset + day - 1, be visible and carry that day
            // of month.
            CalendarGridDto dto = items.get(offset() + day - 1);
            assertFalse(dto.isHidden());
            assertEquals(day, dto.getCal().get(Calendar.DAY_OF_MONTH));
        }
        GridView gridView = activity.findViewById(R.id.cea_calendar_grid);
        View cell15 = grid().getView(offset() + 14, null, gridView);
        TextView the15th = cell15.findViewById(R.id.cgivl_day);
        TextView the16th = grid().getView(offset() + 15, null, gridView).findViewById(R.id.cgivl_day);
        assertEquals("15", the15th.getText().toString());
        // The 15th holds the seeded important date and is underlined. The 16th has nothing and
        // must not be.
        assertTrue((the15th.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        assertEquals(0, the16th.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG);
        // A click on a day with an event shows the event's name as a toast and marks that cell as
        // selected.
        cell15.findViewById(R.id.cgivl_main_layout).performClick();
        assertEquals("Graduation", ShadowToast.getTextOfLatestToast());
        assertTrue(grid().getItem(offset() + 14).isSelected());

        List<String> shown = groups(activity.findViewById(R.id.cea_listview));
        // Order of the groups: birthdays, then name days, then important dates, each followed by
        // its rows.
        assertEquals(activity.getString(R.string.birthdays), shown.get(0));
        assertEquals("  Qwerty Birthday", shown.get(1));
        assertEquals(activity.getString(R.string.namedays), shown.get(2));
        assertEquals("  " + namedayName + " Qwerty", shown.get(3));
        assertEquals(activity.getString(R.string.important_dates), shown.get(4));
        assertTrue(shown.contains("  Graduation"));
    }

    @Test
    public void aDayCellClickedBeforeItHasADayShowsNoToastAndPassesTheClickOn() {
        open();
        // A fresh cell that was never given a day. Its click must still reach the listener, with
        // position 0 and no toast.
        CalendarGridItemView cell = new CalendarGridItemView(activity);
        List<Integer> clicked = new ArrayList<>();
        cell.setListener((item, pos) -> clicked.add(pos));
        cell.findViewById(R.id.cgivl_main_layout).performClick();
        assertEquals(List.of(0), clicked);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void previousAndNextMoveAMonthAndTheMonthsNamePicksAMonth() {
        open();
        Calendar month = (Calendar) today.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);

        // Each press reloads the month, so awaitLoad follows each one before the title is read.
        activity.findViewById(R.id.cea_next_btn).performClick();
        awaitLoad();
        month.add(Calendar.MONTH, 1);
        assertEquals(title(month), monthName());
        assertFalse(groups(activity.findViewById(R.id.cea_listview)).contains("  Graduation"));

        activity.findViewById(R.id.cea_prev_btn).performClick();
        awaitLoad();
        activity.findViewById(R.id.cea_prev_btn).performClick();
        awaitLoad();
        // One month forward, then two back, nets one month before the current one.
        month.add(Calendar.MONTH, -2);
        assertEquals(title(month), monthName());

        activity.findViewById(R.id.cea_month_name).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picked day, the 20th, is dropped. The screen shows the whole month from its 1st.
        dialog.updateDate(2031, Calendar.JANUARY, 20);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitLoad();
        month.set(2031, Calendar.JANUARY, 1);
        assertEquals(title(month), monthName());
        // 1 January 2031 is a Wednesday: two days of December 2030 come first
        assertEquals(2, offset());
        // Hidden cells still carry their dates. Cell 1 is the 31st of the previous month.
        assertEquals(31, grid().getItem(1).getCal().get(Calendar.DAY_OF_MONTH));
        // 2 leading cells, 31 days and 2 trailing cells make 35, five full weeks.
        assertEquals(35, grid().getCount());
    }

    @Test
    public void theMenuSwitchesTheFirstDayOfTheWeekAndTheGridFollows() {
        open();
        Calendar first = (Calendar) today.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        String[] weekdays = DateFormatSymbols.getInstance(activity.getResources().getConfiguration().getLocales().get(0)).getShortWeekdays();

        // The menu item flips the WEEKDAY_START preference to false, which makes Sunday the first
        // column.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.cem_weekday_start));
        awaitLoad();
        assertFalse(PrefManager.getInstance().getBooleanPreferenceByName("WEEKDAY_START", true));
        assertEquals(weekdays[Calendar.SUNDAY], headerCell(0));
        // Sunday-first offset is DAY_OF_WEEK - 1: Sunday (1) gives 0, Saturday (7) gives 6.
        assertEquals(first.get(Calendar.DAY_OF_WEEK) - 1, offset());
        // The item's title changes to the weekday_7_1 string once Sunday is first.
        assertEquals(activity.getString(R.string.weekday_7_1), shadowOf(activity).getOptionsMenu().findItem(R.id.cem_weekday_start).getTitle().toString());

        // A second click restores Monday first and the Monday-first offset formula.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.cem_weekday_start));
        awaitLoad();
        assertEquals(weekdays[Calendar.MONDAY], headerCell(0));
        assertEquals((first.get(Calendar.DAY_OF_WEEK) + 5) % 7, offset());
    }

    @Test
    public void anImportantDateOpensItsEditDialogAndASaveReloadsTheMonthAContactOpensTheContact() {
        open();

        // The important date's row opens its edit dialog. The name is changed through the dialog's
        // autocomplete field.
        child("Graduation").performClick();
        EventEditFragment edit = TestSupport.dialog(activity, EventEditFragment.TAG);
        assertNotNull(edit);
        ((TextView) edit.getView().findViewById(R.id.vca_autocomplete)).setText("Prom");
        TestSupport.click(edit.getView().findViewById(R.id.fee_save_btn));
        // Saving reloads the month, and the renamed entry must appear in the list.
        awaitLoad();
        assertTrue(groups(activity.findViewById(R.id.cea_listview)).contains("  Prom"));

        for (String name : new String[]{"Qwerty Birthday", namedayName + " Qwerty"}) {
            // Birthday and name-day rows both open the contact with an ACTION_VIEW intent on a
            // contact lookup URI.
            child(name).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(ContactsContract.Contacts.CONTENT_ITEM_TYPE, intent.getType());
            assertTrue(intent.getData().toString().startsWith(ContactsContract.Contacts.CONTENT_LOOKUP_URI.toString()));
        }
    }

    @Test
    public void withTheCalendarPrefsOffOnlyImportantDatesAreListedAndAHolidayIsRed() {
        // Both preferences are switched off before the activity opens, so the first load already
        // leaves those groups out.
        PrefManager.getInstance().setBooleanPreference("SHOW_BIRTHDAYS_IN_CALENDAR", false);
        PrefManager.getInstance().setBooleanPreference("SHOW_NAMEDAYS_IN_CALENDAR", false);
        // A second important date on the 16th of this month, built from the parts of eventDate.
        DBMS.getInstance(App.getContext()).createImportantDate(new ImportantDate(0, "16", eventDate.substring(5, 7), eventDate.substring(0, 4), "Town day", "",
                0, eventDate, false, "US", "", "", 0, false, true, true));
        open();

        ExpandableListView list = activity.findViewById(R.id.cea_listview);
        // Only the important-dates group remains, holding both entries.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertTrue(groups(list).containsAll(Arrays.asList(activity.getString(R.string.important_dates), "  Graduation", "  Town day")));
        TextView the16th = grid().getView(offset() + 15, null, activity.findViewById(R.id.cea_calendar_grid)).findViewById(R.id.cgivl_day);
        // The 16th is drawn in the holiday color and is not underlined, unlike the 15th in the
        // first test.
        assertEquals(activity.getColor(R.color.calendar_holiday_color), the16th.getCurrentTextColor());
        assertEquals(0, the16th.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG);
    }
}
