/*
 * Shows the contacts whose birthdays come next, under a block for today that holds name days,
 * today's important dates, a zodiac view and a date block, and the user can open or close that
 * block. On the first view creation the layout is bound and today's block is filled from the
 * database. The background load starts only when PermissionsManager reports that all permissions
 * are granted. LoadContactsWithNearestBirthdays takes the contact list cached in DataManager, or
 * fetches and caches it, and narrows it to the nearest birthdays; updateAdapter then shows the
 * result on the main thread. Swipe refresh and a saved birthday edit both go through onRefresh,
 * which drops the caches and loads again.
 */
package lv.welritor.jubilar.ui.fragments;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.adapter.NearestBirthdaysAdapter;
import lv.welritor.jubilar.adapter.TodayImportantDatesAdapter;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.helpers.DataManager;
import lv.welritor.jubilar.helpers.PermissionsManager;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.ContactDto;
import lv.welritor.jubilar.model.NameDay;
import lv.welritor.jubilar.ui.fragments.dialogs.DateInfoDialog;
import lv.welritor.jubilar.ui.views.CalendarItemBlockView;
import lv.welritor.jubilar.ui.views.ZodiacSignViewToday;
import lv.welritor.jubilar.utils.ContactsUtils;
import lv.welritor.jubilar.utils.DateAndTimeUtils;
import lv.welritor.jubilar.utils.FormattingUtils;

public class NearestBirthdaysFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Inflated only once. Because the instance is retained, later onCreateView calls return this
     * same view, with its bound children and adapter, instead of building a new one.
     */
    private View view;
    RecyclerView recycler;
    AppCompatTextView message;
    SwipeRefreshLayout swipeLayout;
    CalendarItemBlockView todayCalendarBlock;
    NestedScrollView nestedScrollView;
    /**
     * When true, the today's events layout is shown. Its first value comes from the preference
     * read in onCreateView, and each tap on expandableLayout flips it and saves it.
     */
    private boolean isTodayEventsExpanded = false;
    AppCompatTextView todayInlineText;
    AppCompatImageView expandIcon;
    LinearLayout expandableLayout;
    LinearLayout todaysEventsLayout;
    AppCompatTextView todaysEventsTitle;
    RecyclerView recyclerTodaysEvents;
    AppCompatTextView nameday;
    AppCompatTextView namedayTitle;
    ZodiacSignViewToday zodiacSignView;
    /**
     * Replaced by a new adapter on every non-empty load rather than updated in place.
     */
    private NearestBirthdaysAdapter adapter;

    public NearestBirthdaysFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (view == null) {
            view = inflater.inflate(R.layout.fragment_nearest_birthdays, container, false);
            bindLayoutElements(view);
            swipeLayout.setOnRefreshListener(this);

            // Without the permissions no load runs here and no spinner is shown. A swipe refresh
            // can still start a load, because onRefresh makes no permission check.
            if (PermissionsManager.getInstance().isAllPermissionsGranted()) {
                new LoadContactsWithNearestBirthdays().execute();
            }

            // Reading the stored flag before toggleTodaysEvents makes the block open or closed as
            // it was last left. False is used when nothing is stored.
            isTodayEventsExpanded = PrefManager.getInstance().getBooleanPreferenceByName(PrefManager.FLAG_HIDE_TODAY_INFOBAR, false);
            toggleTodaysEvents();
            showTodayEvents();
            // The layout manager is attached after the task starts. The adapter is set only in
            // onPostExecute, which runs on the main thread after this method has returned.
            recycler.setLayoutManager(new LinearLayoutManager(Objects.requireNonNull(getActivity()).getApplicationContext()));
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the view field across configuration changes, and that is
        // what lets onCreateView skip inflation.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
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
    public void onRefresh() {
        // Clearing both contact lists the load reads forces it to read contacts again instead of
        // reusing cached data.
        DataManager.getInstance().clearNearestBirthdaysContactsList();
        DataManager.getInstance().setFullContactsList(null);
        new NearestBirthdaysFragment.LoadContactsWithNearestBirthdays().execute();
    }

    /**
     * The filtered contacts travel to onPostExecute through the contactsList field. The returned
     * list of strings is never filled.
     */
    public class LoadContactsWithNearestBirthdays extends AsyncTask<Void, Void, ArrayList<String>> {
        private List<ContactDto> contactsList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            contactsList.clear();
            hideMessage();
            showProgress();
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {

            ArrayList<String> result = new ArrayList<>();
            // A null here means the cache was cleared or never filled, so the contacts are fetched
            // below. A non-null list is reused as the source to filter.
            contactsList = DataManager.getInstance().getNearestBirthdaysContactsList();

            try {
                List<ContactDto> contacts = contactsList;

                if (contactsList == null) {
                    contacts = ContactsUtils.fetchFullContactsList(true);
                    // The full fetched list, not the filtered one, is cached, so later runs filter
                    // it again from the start.
                    DataManager.getInstance().setNearestBirthdaysContactsList(contacts);
                }

                // Pick the contacts whose birthdays come up next
                contactsList = ContactsUtils.fetchNearestBirthdaysNew(contacts);

            } catch (Exception e) {
                // On a failure, contactsList keeps what it held at the throw. That is null if the
                // fetch failed, which leads to the empty message, or the unfiltered cached list if
                // the filtering step failed.
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            super.onPostExecute(result);
            try {
                updateAdapter(contactsList);
                // hideProgress sits inside the same try after updateAdapter, so it runs only when
                // updateAdapter returns normally.
                hideProgress();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void scrollToTop() {
        // The scroll runs 400 ms later on the view's thread, while focus moves to the expand
        // header at once.
        nestedScrollView.postDelayed(new Runnable() {

            @Override
            public void run() {
                nestedScrollView.fullScroll(View.FOCUS_UP);
            }
        }, 400);
        expandableLayout.requestFocus();
    }

    private void showTodaysImportantDates() {
        List list = DBMS.getInstance(App.getContext()).fetchTodaysImportantDates();

        // The title and the list are shown or hidden together, so a null or empty result leaves no
        // empty heading.
        if (list != null && !list.isEmpty()) {
            todaysEventsTitle.setVisibility(View.VISIBLE);
            recyclerTodaysEvents.setVisibility(View.VISIBLE);

            TodayImportantDatesAdapter adapter = new TodayImportantDatesAdapter(list);
            recyclerTodaysEvents.setAdapter(adapter);
            recyclerTodaysEvents.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        } else {
            todaysEventsTitle.setVisibility(View.GONE);
            recyclerTodaysEvents.setVisibility(View.GONE);
        }
    }

    private void showTodaysNameDays() {
        NameDay data = DBMS.getInstance(App.getContext()).fetchTodaysNameDays();

        if (data != null) {
            // FormattingUtils combines the main names and the additional names into the one string
            // shown.
            nameday.setText(FormattingUtils.getFormattedNameDay(
                    data.getNames(), data.getAdditionalNames()));
            nameday.setVisibility(View.VISIBLE);
            namedayTitle.setVisibility(View.VISIBLE);
        } else {
            nameday.setVisibility(View.GONE);
            namedayTitle.setVisibility(View.GONE);
        }
    }

    private void showTodaysZodiacSign() {
        zodiacSignView.setData(null);
    }

    private void showTodayEvents() {
        // Today's block is filled only on the first view creation. onRefresh reloads the birthday
        // list but not this block.
        todayCalendarBlock.setData(getActivity().getBaseContext(),null,0, false, false);
        showTodaysNameDays();
        showTodaysImportantDates();
        showTodaysZodiacSign();
    }

    private void updateAdapter(List<ContactDto> list) {
        // The task can finish after the fragment has been detached, when getActivity returns null.
        // Returning then avoids building an adapter with no context.
        if (getActivity() == null) {
            return;
        }

        if (list != null && !list.isEmpty()) {
            recycler.setVisibility(View.VISIBLE);

            try {
                // Clicks are routed by type: a contact opens the system contact screen, the zodiac
                // item opens the date dialog for its date, and the calendar item opens the
                // birthday editor.
                adapter = new NearestBirthdaysAdapter(getActivity().getBaseContext(), list, getActivity().getContentResolver(), new NearestBirthdaysAdapter.OnClickListener() {

                    @Override
                    public void onContactClicked(Object item) {
                        ContactDto contact = (ContactDto) item;
                        openContact(contact.getLookupKey(), contact.getId());
                    }

                    @Override
                    public void OnZodiacClicked(String date) {
                        showDateInfo(date);
                    }

                    @Override
                    public void OnCalendarItemClicked(Object item, int position) {
                        openBirthdayEditFragment((ContactDto) item, position);
                    }
                });

                recycler.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            recycler.setVisibility(View.GONE);
            // Passing null keeps the text the message view already has, so the empty state shows
            // the layout's own wording.
            showMessage(null);
        }

        // Runs for both the filled and the empty case, so each load ends with the screen scrolled
        // back to the top.
        scrollToTop();
    }

    private void showProgress() {
        swipeLayout.setRefreshing(true);
    }

    private void hideProgress() {
        swipeLayout.setRefreshing(false);
    }

    private void showMessage(String str) {
        if (str != null) {
            message.setText(str);
        }
        message.setVisibility(View.VISIBLE);
    }

    private void hideMessage() {
        message.setVisibility(View.GONE);
    }

    private void toggleTodaysEvents() {
        if (isTodayEventsExpanded) {
            // When open, the header reads the today string and the arrow points up. When closed,
            // the header shows today's date inline and the arrow points down.
            todayInlineText.setText(App.getContext().getResources().getString(R.string.today));
            todaysEventsLayout.setVisibility(View.VISIBLE);
            expandIcon.setImageResource(R.drawable.ic_keyboard_arrow_up_24dp);
        } else {
            todayInlineText.setText(DateAndTimeUtils.getTodayDateInline());
            expandIcon.setImageResource(R.drawable.ic_keyboard_arrow_down_24dp);
            todaysEventsLayout.setVisibility(View.GONE);
        }
    }

    private void showDateInfo(String date) {
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        // Any dialog already held under DateInfoDialog.TAG is removed in the same transaction, so
        // only one is shown. Adding the transaction to the back stack lets Back dismiss it.
        android.app.Fragment prev = getActivity().getFragmentManager().findFragmentByTag(DateInfoDialog.TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DateInfoDialog dateInfoDialog = new DateInfoDialog();
        dateInfoDialog.setCancelable(true);
        Bundle args = new Bundle();
        // The date is passed as given. It is null when the dialog is opened from the today
        // calendar block.
        args.putString(DateInfoDialog.ARGS_DATE, date);
        dateInfoDialog.setArguments(args);
        dateInfoDialog.show(ft, DateInfoDialog.TAG);
    }

    private void openContact(String lookupKey, long id) {
        // The row id and the lookup key together build a contacts lookup URI, which the contacts
        // viewer opens with ACTION_VIEW.
        Uri contactUri = ContactsContract.Contacts.getLookupUri(id, lookupKey);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contactUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        getActivity().startActivity(intent);
    }

    private void openBirthdayEditFragment(ContactDto item, int position) {
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        // Follows the same pattern as showDateInfo: a previous editor under the tag is removed,
        // and the transaction goes on the back stack.
        android.app.Fragment prev = getActivity().getFragmentManager().findFragmentByTag(BirthdayEditFragment.TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        BirthdayEditFragment dialog = new BirthdayEditFragment();
        // After a save, the whole list is rebuilt through onRefresh rather than one row being
        // updated, so the edited contact is fetched again.
        dialog.setListener(contact -> onRefresh());
        Bundle args = new Bundle();
        // Passed as a Serializable, so ContactDto must implement Serializable for this call to
        // compile.
        args.putSerializable(BirthdayEditFragment.ARGS_CONTACT_DATA, item);
        dialog.setArguments(args);
        dialog.setCancelable(true);
        dialog.show(ft, BirthdayEditFragment.TAG);
    }

    private void bindLayoutElements(View layout) {
        swipeLayout = layout.findViewById(R.id.bf_swiperefresh);
        recycler = layout.findViewById(R.id.fnb_recycler);
        message = layout.findViewById(R.id.fnb_message);
        namedayTitle = layout.findViewById(R.id.fnb_nameday_title);
        nameday = layout.findViewById(R.id.fnb_nameday);
        recyclerTodaysEvents = layout.findViewById(R.id.fnb_recycler_important_dates);
        todaysEventsTitle = layout.findViewById(R.id.fnb_todays_events_title);
        todaysEventsLayout = layout.findViewById(R.id.fnb_todays_events_layout);
        expandIcon = layout.findViewById(R.id.fnb_expand_icon);
        todayInlineText = layout.findViewById(R.id.fnb_today_inline_text);
        zodiacSignView = layout.findViewById(R.id.fnb_zodiac_sign_data);
        todayCalendarBlock = layout.findViewById(R.id.fnb_today_date_block);
        nestedScrollView = layout.findViewById(R.id.fnb_nested_scroll_view);
        expandableLayout = layout.findViewById(R.id.fnb_expand_layout);
        // Each tap flips the flag, saves it under FLAG_HIDE_TODAY_INFOBAR so the next view
        // creation restores it, and redraws the header.
        expandableLayout.setOnClickListener(v -> {
            isTodayEventsExpanded = !isTodayEventsExpanded;
            PrefManager.getInstance().setBooleanPreference(PrefManager.FLAG_HIDE_TODAY_INFOBAR, isTodayEventsExpanded);
            toggleTodaysEvents();
        });

        // The date block opens the date dialog with no date.
        todayCalendarBlock.setOnClickListener(v -> showDateInfo(null));
    }
}
