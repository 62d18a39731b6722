/*
 * Shows the birthdays, name days and important dates due on a reminder date, grouped under
 * expandable headers, and plays a ringtone after they load. onCreate reads the date string and a
 * sound flag from the extras, then starts LoadData. When there are no extras, it uses the current
 * time with sound on. LoadData shows a loading dialog and resets the two maps. It fetches and
 * groups the events on a background thread, then on the main thread fills the list, schedules the
 * sound and hides the dialog. listHeaders and listRows share the event type's integer value as
 * key, so each header pairs with its rows. Tapping a contact event opens the contact, and tapping
 * an important date opens an edit dialog.
 */
package lv.welritor.jubilar.ui.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.adapter.ExpandableEventsListAdapter;
import lv.welritor.jubilar.helpers.DialogFragmentHelper;
import lv.welritor.jubilar.helpers.LocaleManager;
import lv.welritor.jubilar.model.CalendarEventItem;
import lv.welritor.jubilar.model.ContactDto;
import lv.welritor.jubilar.model.ExpandableHeader;
import lv.welritor.jubilar.model.ImportantDate;
import lv.welritor.jubilar.ui.fragments.EventEditFragment;
import lv.welritor.jubilar.ui.fragments.dialogs.LoadingDialogPrimary;
import lv.welritor.jubilar.utils.AppUtils;
import lv.welritor.jubilar.utils.Constants;
import lv.welritor.jubilar.utils.DateAndTimeUtils;
import lv.welritor.jubilar.utils.PlayRingtone;
import lv.welritor.jubilar.utils.SystemUtils;

public class ReminderAlertActivity extends AppCompatActivity {

    /**
     * Extra keys: a date string parsed by DateAndTimeUtils, and a boolean that switches the
     * ringtone off when false.
     */
    public static String EXTRA_INPUT_DATE = "EXTRA_INPUT_DATE";
    public static String EXTRA_PLAY_SOUND_FLAG = "EXTRA_PLAY_SOUND_FLAG";

    ExpandableListView elistview;
    AppCompatTextView message;
    AppCompatTextView txtDate;

    /**
     * Keyed by event type value. groupEventsList only adds a header for a type that has at least
     * one row.
     */
    private HashMap<Integer, ExpandableHeader> listHeaders = new HashMap<Integer, ExpandableHeader>();
    private HashMap<Integer, List<CalendarEventItem>> listRows = new HashMap<Integer, List<CalendarEventItem>>();
    private Calendar inputCalendar = null;
    /**
     * Stays true when the extra is absent, because getBoolean is called with a true default.
     */
    private boolean isSoundAllowed = true;
    /**
     * Kept so onDestroy can cancel the running load.
     */
    private LoadData loadData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleManager.refreshLocale(this);
        setContentView(R.layout.reminder_alert_activity);
        elistview = findViewById(R.id.raa_expandable);
        message = findViewById(R.id.raa_message);
        txtDate = findViewById(R.id.raa_date);

        this.setTitle(getResources().getString(R.string.reminder));
        message.setVisibility(View.GONE);

        Bundle extras = getIntent().getExtras();
        this.inputCalendar = Calendar.getInstance();
        if (extras != null) {
           this.inputCalendar = DateAndTimeUtils.getCalendarDateFromString(extras.getString(EXTRA_INPUT_DATE));
           this.isSoundAllowed = extras.getBoolean(EXTRA_PLAY_SOUND_FLAG, true);
        }
        // The date label is filled only when the parsed calendar is not null.
        if (inputCalendar != null) {
            txtDate.setText(DateAndTimeUtils.getFormattedDate(inputCalendar.getTime()));
        }

        loadData = new LoadData();
        loadData.execute();
    }

    /**
     * Needs at least one header and one row list; otherwise it reveals the "no events" message. If
     * results is null, grouping leaves both maps empty, so results.size() is only reached for a
     * real list.
     */
    private void updateAdapter(List<CalendarEventItem> results) {
        if ((listHeaders.size() > 0) && (listRows.size() > 0)) {
            ExpandableEventsListAdapter adapter = new ExpandableEventsListAdapter(true, this, listHeaders, listRows, (item, position) -> {
                if (item != null) {
                    switch (item.getType()) {
                        case BIRTHDAY:
                        case NAMEDAY:
                            openContactView(item.getContact());
                            break;
                        case IMPORTANTDATE:
                            openImportantDateEditView(item.getImpDate().getId(), item.getImpDate());
                            break;
                        default:
                            break;
                    }
                }
            });
            if (elistview != null) {
                elistview.setAdapter(adapter);
                // The title gets the event count. For example, 3 events add " (3)" after the
                // reminder text.
                this.setTitle(getResources().getString(R.string.reminder) + " (" + results.size() + ")");
                // Expands every group, using positions 0 to header count minus one, so all events
                // are visible at once.
                for (int i = 0; i < listHeaders.size(); i++) {
                    elistview.expandGroup(i);
                }
            }
        } else {
            message.setVisibility(View.VISIBLE);
        }
    }

    /**
     * onPreExecute replaces the maps before the background step fills them, so a repeated load
     * never mixes in old rows.
     */
    public class LoadData extends AsyncTask<Void, Void, List<CalendarEventItem>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
            listHeaders = new HashMap<Integer, ExpandableHeader>();
            listRows = new HashMap<Integer, List<CalendarEventItem>>();
        }

        @Override
        protected List<CalendarEventItem> doInBackground(Void... params) {
            List<CalendarEventItem> results = null;
            try {
                // If fetching throws, grouping never runs. The maps stay empty and the screen
                // shows the message with an empty result list.
                results = AppUtils.fetchReminderEvents(inputCalendar);
                groupEventsList(results);
            } catch (Exception e) {
                e.printStackTrace();
                results = new ArrayList<>();
            }
            return results;
        }

        /**
         * The list is filled first, then the sound is scheduled, then the loading dialog is
         * hidden.
         */
        @Override
        protected void onPostExecute(List<CalendarEventItem> result) {
            super.onPostExecute(result);
            updateAdapter(result);
            playSound();
            hideProgress();
        }

    }

    /**
     * Splits the events into three lists by type and clears each item's hide-days flag so the row
     * shows days remaining. Types other than the three listed are dropped.
     */
    private void groupEventsList(List<CalendarEventItem> events) {
        List<CalendarEventItem> namedays = new ArrayList<>();
        List<CalendarEventItem> birthdays = new ArrayList<>();
        List<CalendarEventItem> importantDates = new ArrayList<>();
        if (events != null) {
            for (CalendarEventItem ceItem : events) {
                ceItem.setHideDaysTo(false);
                switch (ceItem.getType()) {
                    case NAMEDAY:
                        namedays.add(ceItem);
                        break;
                    case BIRTHDAY:
                        birthdays.add(ceItem);
                        break;
                    case IMPORTANTDATE:
                        importantDates.add(ceItem);
                        break;
                }
            }
        }
        // Each group is added only when non-empty, with a grey tab icon looked up by resource
        // name. Birthdays use tab1grey, important dates tab3grey and name days tab2grey.
        if (birthdays.size() > 0) {
            ExpandableHeader headerB = new ExpandableHeader(
                    Constants.CALENDAREVENTTYPE.getName(Constants.CALENDAREVENTTYPE.BIRTHDAY.getValue(), this),
                    SystemUtils.getDrawableResourceByName("tab1grey")
            );
            listHeaders.put(Constants.CALENDAREVENTTYPE.BIRTHDAY.getValue(), headerB);
            listRows.put(Constants.CALENDAREVENTTYPE.BIRTHDAY.getValue(), birthdays);
        }
        if (importantDates.size() > 0) {
            ExpandableHeader headerI = new ExpandableHeader(
                    Constants.CALENDAREVENTTYPE.getName(Constants.CALENDAREVENTTYPE.IMPORTANTDATE.getValue(), this),
                    SystemUtils.getDrawableResourceByName("tab3grey")
            );
            listHeaders.put(Constants.CALENDAREVENTTYPE.IMPORTANTDATE.getValue(), headerI);
            listRows.put(Constants.CALENDAREVENTTYPE.IMPORTANTDATE.getValue(), importantDates);
        }
        if (namedays.size() > 0) {
            ExpandableHeader headerN = new ExpandableHeader(
                    Constants.CALENDAREVENTTYPE.getName(Constants.CALENDAREVENTTYPE.NAMEDAY.getValue(), this),
                    SystemUtils.getDrawableResourceByName("tab2grey")
            );
            listHeaders.put(Constants.CALENDAREVENTTYPE.NAMEDAY.getValue(), headerN);
            listRows.put(Constants.CALENDAREVENTTYPE.NAMEDAY.getValue(), namedays);
        }
    }

    /**
     * Builds a contact lookup URI from the stored id and lookup key and asks the contacts app to
     * show it.
     */
    private void openContactView(ContactDto c) {
        String lookupKey = c.getLookupKey();
        Uri selectedContactUri = ContactsContract.Contacts.getLookupUri(c.getId(), lookupKey);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(selectedContactUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        startActivity(intent);
    }

    /**
     * Removes any edit dialog already shown under the same tag, so only one is open. The
     * transaction is added to the back stack.
     */
    private void openImportantDateEditView(long id, ImportantDate impDate) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag(EventEditFragment.TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        EventEditFragment dialogFragment = new EventEditFragment();
        // Both callbacks are empty, so saving or deleting in the dialog does not change the rows
        // shown here.
        dialogFragment.setListener(new EventEditFragment.OnEventEditListener() {
            @Override
            public void onDataSaved(ImportantDate impDate, boolean forceFullReload) {
            }

            @Override
            public void onRecordDeleted() {
            }

        });
        dialogFragment.setCancelable(true);
        // The dialog receives the event id and the full ImportantDate record as arguments.
        Bundle b = new Bundle();
        b.putLong(EventEditFragment.ARGS_EVENT_ID, id);
        b.putSerializable(EventEditFragment.ARGS_EVENT_DATA, impDate);
        dialogFragment.setArguments(b);
        dialogFragment.show(ft, EventEditFragment.TAG);
    }

    @Override
    public void onDestroy() {
        // A load still running is cancelled, so it neither touches this destroyed screen nor
        // plays the sound; a recreated screen starts its own load.
        loadData.cancel(false);
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Waits 1.5 seconds after the list is shown and checks the flag only when the delay ends. The
     * Handler is created on the main thread, where onPostExecute calls this.
     */
    public void playSound() {
        new Handler().postDelayed(() -> {
            if (isSoundAllowed) new PlayRingtone(getApplicationContext()).execute("ringtone", "");
        }, 1500);
    }

    /**
     * Generates actionbar items
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.reminderalert_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Option menu items status handler
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when an item in the option menu is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            case R.id.rm_close:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows the loading dialog under a tag that hideProgress uses to find and dismiss it. Both
     * methods must keep the same tag string.
     */
    public void showProgress() {
        DialogFragmentHelper.showDialog(new LoadingDialogPrimary(), getSupportFragmentManager(), "LoadingDialogPrimary");
    }

    public void hideProgress() {
        DialogFragmentHelper.hideDialog(getSupportFragmentManager(), "LoadingDialogPrimary");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

}
