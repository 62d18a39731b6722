/*
 * Shows one month as a grid of day tiles above an expandable list of that month's important dates,
 * birthdays and name days. onCreate sets currentCal to the first day of the current month and
 * starts LoadEvents. LoadEvents copies the calendar, shows a loading dialog and gathers events in
 * the background. It then rebuilds the list through updateAdapter and the grid through
 * showCalendar and getGridItems. The arrow buttons, the date picker, the weekday toggle and saving
 * or deleting in the edit fragment all change the shared currentCal or weekStartsFromMonday, then
 * start a new LoadEvents.
 */
package lv.welritor.jubilar.ui.activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.adapter.CalendarGridAdapter;
import lv.welritor.jubilar.adapter.CalendarGridHeaderAdapter;
import lv.welritor.jubilar.adapter.ExpandableEventsListAdapter;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.helpers.DataManager;
import lv.welritor.jubilar.helpers.DialogFragmentHelper;
import lv.welritor.jubilar.helpers.LocaleManager;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.CalendarEventItem;
import lv.welritor.jubilar.model.CalendarGridDto;
import lv.welritor.jubilar.model.ContactDto;
import lv.welritor.jubilar.model.ExpandableHeader;
import lv.welritor.jubilar.model.ImportantDate;
import lv.welritor.jubilar.model.NameDay;
import lv.welritor.jubilar.ui.fragments.EventEditFragment;
import lv.welritor.jubilar.ui.fragments.dialogs.LoadingDialog;
import lv.welritor.jubilar.ui.views.CustomGridView;
import lv.welritor.jubilar.utils.Constants;
import lv.welritor.jubilar.utils.ContactsUtils;
import lv.welritor.jubilar.utils.SystemUtils;

public class CalendarEventsActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {
    /**
     * Read from preferences in onCreate and flipped by the menu item. It decides getDelta's
     * offsets, the header adapter's day order and the menu title.
     */
    private boolean weekStartsFromMonday = true;
    /**
     * Kept on day 1 of the shown month by onCreate and onDateSet, so its DAY_OF_WEEK is the
     * weekday of the month's first day, which getGridItems needs.
     */
    private Calendar currentCal;
    /**
     * Static, so it is shared by every instance; onCreate replaces it with a formatter in the
     * locale returned for this activity.
     */
    private static DateFormat formatterMonthYear = new SimpleDateFormat("MMMM yyyy", SystemUtils.getCurrentLocale(App.getContext()));
    CustomGridView calendarHeader, calendarGrid;
    AppCompatTextView monthName;
    ExpandableListView listview;
    CalendarGridAdapter adapter;
    ExpandableEventsListAdapter eventsAdapter;
    AppCompatImageView prevBtn, nextBtn;
    /**
     * Assigned in onCreate and read by LoadEvents for header names and by updateAdapter.
     */
    private Context context;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleManager.refreshLocale(this);
        setContentView(R.layout.calendar_events_activity);

        initLayoutElements();
        setListeners();

        this.context = this;
        formatterMonthYear = new SimpleDateFormat("MMMM yyyy", SystemUtils.getCurrentLocale(this.context));
        // Weekday start preference, default - MONDAY
        weekStartsFromMonday = PrefManager.getInstance().getBooleanPreferenceByName(PrefManager.WEEKDAY_FROM_MONDAY_FLAG, true);

        // Set current calendar
        currentCal = Calendar.getInstance();
        // Without this, the grid offset would be computed from today's weekday instead of the
        // first of the month.
        currentCal.set(Calendar.DAY_OF_MONTH, 1); // set first day of month

        setTitle(getResources().getString(R.string.calendar));
        monthName.setText(formatterMonthYear.format(currentCal.getTime()).toUpperCase());

        new LoadEvents(currentCal).execute();
    }

    /**
     * Turns Calendar.DAY_OF_WEEK (SUNDAY = 1 to SATURDAY = 7) into the number of leading tiles
     * before the month's first day. With a Monday start, Monday (2) gives 0 and Sunday (1) gives
     * 6; with a Sunday start it is dayOfWeek - 1. A month starting on Wednesday (4) gets 2 leading
     * tiles in Monday mode and 3 in Sunday mode.
     */
    private int getDelta(int dayOfWeek) {
        if (weekStartsFromMonday) {
            switch (dayOfWeek) {
                case 1: return 6;
                case 2: return 0;
                case 3: return 1;
                case 4: return 2;
                case 5: return 3;
                case 6: return 4;
                case 7: return 5;
                default: return 0;
            }
        }
        else {
            return dayOfWeek - 1;
        }
    }
    /**
     * importantDatesList is null when the database fetch threw; getListOfEventsInDate then yields
     * empty lists, so the grid still draws without markers.
     */
    private void showCalendar(final List<CalendarEventItem> importantDatesList) {

        if (currentCal == null) currentCal = Calendar.getInstance();

        CalendarGridDto dto = new CalendarGridDto(currentCal, null);
        List<CalendarGridDto> gridDtoList = getGridItems(dto.getGregorianCal(), importantDatesList);

        monthName.setText(formatterMonthYear.format(currentCal.getTime()).toUpperCase());
        // The header adapter is rebuilt on every load so a weekday-order toggle is reflected.
        final CalendarGridHeaderAdapter headerAdapter = new CalendarGridHeaderAdapter(this, weekStartsFromMonday);
        calendarHeader.setAdapter(headerAdapter);

        // Tiles ignore clicks; events are opened from the list below the grid.
        adapter = new CalendarGridAdapter(gridDtoList, CalendarEventsActivity.this, (item, position) -> {}); // empty click listener
        calendarGrid.setAdapter(adapter);
    }

    /**
     * Returns a whole number of weeks of consecutive days, starting firstDayOffset days before
     * gregCal's month. Example: a 30-day month starting Wednesday in Monday mode, after a 31-day
     * month. The offset is 2, the start day is 31 - 2 = 29, and the first increment gives 30. The
     * tiles are 30, 31, 1 to 30, then 1 to 3, which is ceil(32 / 7) * 7 = 35 tiles.
     */
    public List<CalendarGridDto> getGridItems(final GregorianCalendar gregCal, final List<CalendarEventItem> list) {
        final List<CalendarGridDto> gridItems = new ArrayList<>();
        // Set the locale
        Locale.setDefault(SystemUtils.getCurrentLocale(App.getContext()));
        // Offset of the month's first day within the week
        int firstDayOffset = getDelta(gregCal.get(Calendar.DAY_OF_WEEK));
        // This is the length of the month before gregCal. Leading tiles count back from its last
        // day, so the loop's first increment reaches the first shown tile.
        int daysTotal = getPreviousMonthDaysCount(gregCal);
        // Create days of Month
        GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
        // Set year
        calendar.set(Calendar.YEAR, gregCal.get(Calendar.YEAR));
        // Set the day before the first shown tile
        calendar.set(Calendar.DAY_OF_MONTH, daysTotal - firstDayOffset);
        // Set month's previous month
        calendar.set(Calendar.MONTH, gregCal.get(Calendar.MONTH) - 1);
        // Set calendar tiles to show
        int tilesToShow = getGridItemsTotalCount(gregCal, firstDayOffset);

        // The day is set before the month, and both stay lenient until add resolves them. For
        // January, MONTH - 1 rolls into December of the previous year.
        for (int i = 0; i < tilesToShow; i++) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            // Only the month is compared; leading and trailing tiles always fall in a neighbouring
            // month, so they are marked hidden but still receive their events.
            if (calendar.get(Calendar.MONTH) != gregCal.get(Calendar.MONTH)) {
                // Each tile needs its own calendar copy because the loop's calendar keeps
                // advancing.
                GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
                cal.setTime(calendar.getTime());
                CalendarGridDto gridItem = new CalendarGridDto(cal, getListOfEventsInDate(cal, list));
                gridItem.setHidden(true);
                gridItems.add(gridItem);
            }
            else {
                GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
                cal.setTime(calendar.getTime());
                CalendarGridDto gridItem = new CalendarGridDto(cal, getListOfEventsInDate(cal, list));
                gridItems.add(gridItem);
            }
        }
        return gridItems;
    }

    /**
     * Returns a list of events in day
     * @param cal - day to check
     * @param list - events list to check for impDates
     * @return list of events
     */
    private List<CalendarEventItem> getListOfEventsInDate(final GregorianCalendar cal, final List<CalendarEventItem> list) {
        // Only IMPORTANTDATE items are matched, by 1-based month (hence + 1) and day of month; the
        // year is not checked. A null list or day gives an empty list.
        List<CalendarEventItem> returnList = new ArrayList<>();
        if (list != null && cal != null) {
            for (CalendarEventItem item : list) {
                if (item.getType() == Constants.CALENDAREVENTTYPE.IMPORTANTDATE
                    && item.getMonth() == (cal.get(Calendar.MONTH) + 1)
                    && item.getDay() == cal.get(Calendar.DATE)) {
                    returnList.add(item);
                }
            }
        }
        return returnList;
    }

    /**
     * Length of the month before gregCal's month. gregCal is on day 1, so the clone is never
     * clamped; for January it resolves to December of the prior year, giving 31.
     */
    private int getPreviousMonthDaysCount(final GregorianCalendar gregCal) {
        GregorianCalendar cal = (GregorianCalendar) gregCal.clone();
        cal.set(Calendar.MONTH, gregCal.get(Calendar.MONTH) - 1);
        return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     *
     * @param gregCal gregorian calendar
     * @param firstDayOffset tiles before the month's first day
     * @return ceil((daysInCurrent + firstDaysInCurrent) / 7) * 7
     */
    private int getGridItemsTotalCount(final GregorianCalendar gregCal, int firstDayOffset) {
        // Example: a 31-day month with offset 6 gives ceil(37 / 7) = 6 rows, so 42 tiles; a 28-day
        // month with offset 0 gives exactly 28.
        int daysLast = gregCal.getActualMaximum(Calendar.DAY_OF_MONTH);
        int tilesCount = (int) Math.ceil(((double)(daysLast + firstDayOffset) / 7));
        return tilesCount * 7;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared contact list in DataManager is cleared when the screen goes away;
        // onBackPressed does the same.
        DataManager.getInstance().clearContactsList();
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // DatePicker months are 0-based like Calendar's, so month passes straight through; the
        // chosen day is dropped to keep currentCal on day 1.
        currentCal.set(year, month, 1);
        new LoadEvents(currentCal).execute();
    }

    public void showDatePicker(final Calendar cal) {
        DatePickerDialog dialog = new DatePickerDialog(this, this,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));

        dialog.setOnDismissListener(dismissedDialog -> {

        });
        dialog.setOnShowListener(shownDialog -> {

        });
        dialog.show();
    }

    private void setPreviousMonth() {
        if (currentCal != null) {
            // currentCal is changed first, then the task clones it, so the load uses the new
            // month.
            currentCal.add(Calendar.MONTH, -1);
            new LoadEvents(currentCal).execute();
        }
    }

    private void setNextMonth() {
        if (currentCal != null) {
            currentCal.add(Calendar.MONTH, 1);
            new LoadEvents(currentCal).execute();
        }
    }

    /**
     * Headers and rows are keyed by CALENDAREVENTTYPE values from LoadEvents. Important dates open
     * the edit fragment; birthdays and name days open the contact. Other types are ignored.
     */
    private void updateAdapter(final HashMap<Integer, ExpandableHeader> headers, final HashMap<Integer, List<CalendarEventItem>> rows) {
        eventsAdapter = new ExpandableEventsListAdapter(false, context, headers, rows, (item, position) -> {
            if (item != null) {
                switch (item.getType()) {
                    case IMPORTANTDATE:
                        openImportantDateEditView(item.getImpDate().getId(), item.getImpDate());
                        break;
                    case BIRTHDAY:
                    case NAMEDAY:
                        openContactView(item.getContact());
                        break;
                    default:
                        break;
                }
            }
        });
        listview.setAdapter(eventsAdapter);
        // Only the first group is expanded, and only when at least one type had events;
        // expandGroup(0) would otherwise have no group to open.
        if (headers.size() > 0) listview.expandGroup(0);
    }

    private void openContactView(final ContactDto dto) {
        String lookupKey = dto.getLookupKey();
        // The URI is built from both the contact id and its lookup key, and ACTION_VIEW with the
        // contact item type hands it to a contacts viewer.
        Uri selectedContactUri = ContactsContract.Contacts.getLookupUri(dto.getId(), lookupKey);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(selectedContactUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        startActivity(intent);
    }

    private void openImportantDateEditView(final long dateId, final ImportantDate date) {
        // This uses the framework fragment manager, while the loading dialog uses the support
        // manager.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        Fragment fragment = getFragmentManager().findFragmentByTag(EventEditFragment.TAG);
        if (fragment != null) {
            // Any edit fragment still showing is removed first, so only one is shown at a time.
            transaction.remove(fragment);
        }
        // Being on the back stack lets Back dismiss the editor.
        transaction.addToBackStack(null);

        EventEditFragment dialog = new EventEditFragment();
        dialog.setListener(new EventEditFragment.OnEventEditListener() {
            @Override
            public void onDataSaved(final ImportantDate data, final boolean forceFullReload) {
                // Saving or deleting reloads the month still held in currentCal, so the list and
                // grid markers reflect the change.
                new LoadEvents(currentCal).execute();
            }

            @Override
            public void onRecordDeleted() {
                new LoadEvents(currentCal).execute();
            }
        });
        dialog.setCancelable(true);

        Bundle bundle = new Bundle();
        bundle.putLong(EventEditFragment.ARGS_EVENT_ID, dateId);
        bundle.putSerializable(EventEditFragment.ARGS_EVENT_DATA, date);
        dialog.setArguments(bundle);
        dialog.show(transaction, EventEditFragment.TAG);
    }

    public void showProgress() {
        // The tag "loadingDialogFr" is what hideProgress looks up, so the two strings must match.
        DialogFragmentHelper.showDialog(new LoadingDialog(), getSupportFragmentManager(), "loadingDialogFr");
    }

    public void hideProgress() {
        DialogFragmentHelper.hideDialog(getSupportFragmentManager(), "loadingDialogFr");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        DataManager.getInstance().clearContactsList();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.calendar_events_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Change text
        MenuItem menuItem = menu.findItem(R.id.cem_weekday_start);
        // The title shows the current order, so it changes after each toggle through
        // invalidateOptionsMenu.
        menuItem.setTitle(weekStartsFromMonday ?  getResources().getString(R.string.weekday_1_7) : getResources().getString(R.string.weekday_7_1));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.cem_weekday_start:
                // The flipped value is stored, the menu is invalidated to refresh its title, and a
                // reload rebuilds both the header and the grid offsets.
                weekStartsFromMonday = !weekStartsFromMonday;
                PrefManager.getInstance().setBooleanPreference(PrefManager.WEEKDAY_FROM_MONDAY_FLAG, weekStartsFromMonday);
                invalidateOptionsMenu();
                new LoadEvents(currentCal).execute();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped by LocaleManager before anything else uses it, so resources
        // load in the chosen locale.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    private void initLayoutElements() {
        calendarHeader = findViewById(R.id.cea_calendar_header);
        calendarGrid = findViewById(R.id.cea_calendar_grid);
        monthName = findViewById(R.id.cea_month_name);
        listview = findViewById(R.id.cea_listview);
        prevBtn = findViewById(R.id.cea_prev_btn);
        nextBtn = findViewById(R.id.cea_next_btn);
    }

    /**
     * Must run after initLayoutElements, because these views are looked up there.
     */
    private void setListeners() {
        prevBtn.setOnClickListener(view -> setPreviousMonth());
        nextBtn.setOnClickListener(view -> setNextMonth());
        monthName.setOnClickListener(view -> showDatePicker(currentCal));
    }

    /**
     * Loads important dates, birthdays and name days of the given month in background.
     */
    @SuppressLint("StaticFieldLeak")
    public class LoadEvents extends AsyncTask<Void, Void, List<CalendarEventItem>> {
        private Calendar cal;
        /**
         * Keyed by CALENDAREVENTTYPE value; a type gets an entry only when it has at least one
         * event.
         */
        private HashMap<Integer, ExpandableHeader> listHeaders = new HashMap<>();
        private HashMap<Integer, List<CalendarEventItem>> listRows = new HashMap<>();
        /**
         * Stays null when the database fetch throws; showCalendar passes it on anyway.
         */
        private List<CalendarEventItem> importantDatesList;

        /**
         * The task keeps a copy of currentCal, so month changes made while it runs do not reach
         * its get calls.
         */
        LoadEvents(Calendar cal) {
            this.cal = (Calendar) cal.clone();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Fresh maps on each run, so groups from an earlier month never carry over.
            listHeaders = new HashMap<>();
            listRows = new HashMap<>();
            showProgress();
        }

        @Override
        protected List<CalendarEventItem> doInBackground(Void... params) {
            List<CalendarEventItem> returnList = new ArrayList<>();
            try {
                // Important dates
                importantDatesList = DBMS.getInstance(App.getContext()).fetchCalendarEvents(-1, cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR));
                if (importantDatesList.size() > 0) {
                    ExpandableHeader header = new ExpandableHeader(
                            Constants.CALENDAREVENTTYPE.getName(Constants.CALENDAREVENTTYPE.IMPORTANTDATE.getValue(), context),
                            SystemUtils.getDrawableResourceByName("tab3grey"));
                    listHeaders.put(Constants.CALENDAREVENTTYPE.IMPORTANTDATE.getValue(), header);
                    listRows.put(Constants.CALENDAREVENTTYPE.IMPORTANTDATE.getValue(), importantDatesList);
                }
                // Contacts
                List<ContactDto> listContacts = ContactsUtils.fetchFullContactsList(true);
                // Birthdays
                if (PrefManager.getInstance().getBooleanPreferenceByName(PrefManager.SHOW_BIRTHDAYS_IN_CALENDAR, false)) {
                    List<CalendarEventItem> listBirthdays = ContactsUtils.filterContactsBirthdaysByMonth(-1, cal.get(Calendar.MONTH) + 1, listContacts);
                    if (listBirthdays.size() > 0) {
                        ExpandableHeader header = new ExpandableHeader(
                                Constants.CALENDAREVENTTYPE.getName(Constants.CALENDAREVENTTYPE.BIRTHDAY.getValue(), context),
                                SystemUtils.getDrawableResourceByName("tab1grey"));
                        listHeaders.put(Constants.CALENDAREVENTTYPE.BIRTHDAY.getValue(), header);
                        listRows.put(Constants.CALENDAREVENTTYPE.BIRTHDAY.getValue(), listBirthdays);
                    }
                }
                // Name days
                if (PrefManager.getInstance().getBooleanPreferenceByName(PrefManager.SHOW_NAMEDAYS_IN_CALENDAR, false)) {
                    List<NameDay> listNamedays = DBMS.getInstance(App.getContext()).fetchNamesDaysList(-1, cal.get(Calendar.MONTH) + 1, null, Constants.SORTBY.DEFAULT);
                    // Contacts are matched against the month's name days, producing list rows for
                    // the NAMEDAY group.
                    List<CalendarEventItem> listContactsFull = ContactsUtils.filterContactsByNamedays(cal.get(Calendar.MONTH) + 1, listContacts, listNamedays);
                    if (listContactsFull.size() > 0) {
                        ExpandableHeader header = new ExpandableHeader(
                                Constants.CALENDAREVENTTYPE.getName(Constants.CALENDAREVENTTYPE.NAMEDAY.getValue(), context),
                                SystemUtils.getDrawableResourceByName("tab2grey"));
                        listHeaders.put(Constants.CALENDAREVENTTYPE.NAMEDAY.getValue(), header);
                        listRows.put(Constants.CALENDAREVENTTYPE.NAMEDAY.getValue(), listContactsFull);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return returnList;
        }

        @Override
        protected void onPostExecute(final List<CalendarEventItem> result) {
            super.onPostExecute(result);
            try {
                // Runs on the main thread, so the list and grid are rebuilt here from the fields
                // filled in doInBackground.
                updateAdapter(listHeaders, listRows);
                showCalendar(importantDatesList);
                hideProgress();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
