/*
 * Shows one month's important dates in a swipe-to-refresh list. Each load runs LoadData, an
 * AsyncTask that queries DBMS for the month tab from ARGS_MONTH_ID, using the activity's filters,
 * the hide-passed-events preference and ascending date order, then rebuilds the adapter on the
 * main thread. Tapping a row opens EventEditFragment with that row's date and position, and its
 * callbacks either patch that one row or trigger a reload. The add button opens EventAddFragment,
 * and a swipe, a successful add, a delete and reloadData each reload from the top.
 */
package lv.welritor.jubilar.ui.fragments;

import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.adapter.EventsListAdapter;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.ImportantDate;
import lv.welritor.jubilar.ui.activities.EventsListActivity;
import lv.welritor.jubilar.utils.Constants;

public class EventsListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private EventsListAdapter adapter;

    RecyclerView recycler;
    SwipeRefreshLayout swipeLayout;
    AppCompatTextView message;
    FloatingActionButton addBtn;

    public static String ARGS_MONTH_ID = "ARGS_MONTH_ID";
    /**
     * Month tab taken from ARGS_MONTH_ID; it stays 0 when there are no arguments or the key is
     * absent, since getInt then returns 0.
     */
    private int mSelectedMonthTabId = 0;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.events_list_fragment, container, false);

        bindLayoutElements(rootView);

        swipeLayout.setOnRefreshListener(this);

        Bundle extras = getArguments();

        if (extras != null) {
            mSelectedMonthTabId = getArguments().getInt(ARGS_MONTH_ID);
        }

        swipeLayout.setOnRefreshListener(this);

        // First load, scrolled to the top.
        new LoadData(0).execute();

        return rootView;
    }

    @Override
    public void onRefresh() {
        new LoadData(0).execute();
    }

    /**
     * Builds a new adapter over events on each call, sets a fresh layout manager and scrolls to
     * pos. An empty list hides the recycler and shows the message view with its current text,
     * since showMessage(null) leaves that text as it is.
     */
    public void updateAdapter(List<ImportantDate> events, int pos) {

        recycler.setVisibility(View.VISIBLE);

        //UPDATE ADAPTER FROM NEW LIST
        adapter = new EventsListAdapter<>(this.getActivity().getBaseContext(), events, new EventsListAdapter.OnClickListener() {
            @Override
            public void onItemClicked(Object importantData, int pos) {
                ImportantDate selectedImportantDate = (ImportantDate) importantData;
                // The row position is passed on so the edit dialog's callbacks can patch or scroll
                // to this row.
                openEventEditView(selectedImportantDate.getId(), pos, selectedImportantDate);
            }

            @Override
            public void onReminderIconClicked(Object importantData, int pos) {

                ImportantDate importantDate = (ImportantDate) importantData;

                // The boolean returned by the database toggle becomes the item's reminder flag,
                // and only that row is redrawn.
                importantDate.setReminderOn(DBMS.getInstance(getActivity().getApplicationContext()).toggleImportantDateReminder(importantDate));
                adapter.notifyItemChanged(pos);
            }
        });

        recycler.setAdapter(adapter);
        recycler.setLayoutManager(new LinearLayoutManager(this.getActivity().getApplicationContext()));
        recycler.scrollToPosition(pos);

        if (events.size() > 0) {
            recycler.setVisibility(View.VISIBLE);
            hideMessage();
        } else {
            recycler.setVisibility(View.GONE);
            showMessage(null);
        }
    }

    /**
     * Fetches events off the main thread; position is only the row to scroll to once the adapter
     * has been rebuilt.
     */
    public class LoadData extends AsyncTask<Void, Void, List<ImportantDate>> {

        private int position = 0;

        public LoadData(int pos) {
            position = pos;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the main thread before the query and shows the refresh spinner.
            showProgress();
        }


        protected List<ImportantDate> doInBackground(Void... arg0) {

            // Starts empty, so a failed query still returns an empty list and never null.
            List<ImportantDate> events = new ArrayList<>();

            try {
                // getActivity() returns null once the fragment is detached; the resulting
                // exception is caught below and the empty list is returned.
                if (getActivity().getApplicationContext() != null) {
                    events = DBMS.getInstance(App.getContext()).fetchEvents(

                            -1,
                            mSelectedMonthTabId,
                            -1,
                            EventsListActivity.mFilters,
                            PrefManager.getInstance().getBooleanPreferenceByName(PrefManager.HIDE_PASSED_EVENTS, false),
                            Constants.SORTBY.DATEASC

                    );
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return events;
        }


        @Override
        protected void onPostExecute(List<ImportantDate> result) {
            super.onPostExecute(result);

            try {
                // Back on the main thread; the spinner is cleared after the adapter has been
                // replaced.
                updateAdapter(result, position);
                hideProgress();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // Shows the progress UI and hides the contentView.
    private void showProgress() {
        swipeLayout.setRefreshing(true);
    }

    private void hideProgress() {
        swipeLayout.setRefreshing(false);
    }

    //Show message
    public void showMessage(String msg) {
        if (msg != null) {
            message.setText(msg);
        }

        message.setVisibility(View.VISIBLE);
    }

    public void hideMessage() {
        message.setVisibility(View.GONE);
    }

    //OPEN EVENT ADD VIEW
    private void openEventAddView() {

        // Uses the activity's framework fragment manager, because this is an androidx fragment
        // while the dialog takes an android.app transaction. Any dialog found under the tag is
        // removed in the same transaction.
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        android.app.Fragment prev = getActivity().getFragmentManager().findFragmentByTag(EventAddFragment.TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        EventAddFragment newFragment = new EventAddFragment();
        newFragment.setListener(() -> {

            // After an add, the list reloads from the top.
            new LoadData(0).execute();

        });

        newFragment.setCancelable(true);
        // The add dialog is shown under EventEditFragment.TAG, which holds the same string as
        // EventAddFragment.TAG, so the lookup above finds it.
        newFragment.show(ft, EventEditFragment.TAG);

    }

    //OPEN SELECTED ITEM FOR EDITING
    private void openEventEditView(long id, int pos, ImportantDate importantDate) {
        // Any edit dialog already under the tag is removed in the same transaction; the back stack
        // entry lets Back undo the transaction.
        FragmentTransaction ft = this.getActivity().getFragmentManager().beginTransaction();
        android.app.Fragment prev = this.getActivity().getFragmentManager().findFragmentByTag(EventEditFragment.TAG);

        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        EventEditFragment newFragment = new EventEditFragment();
        newFragment.setListener(new EventEditFragment.OnEventEditListener() {
            @Override
            public void onDataSaved(ImportantDate importantDate, boolean needForceReload) {

                //Update the single item, or reload the whole list when forced
                if (!needForceReload) {
                    // Without a forced reload, the saved copy replaces the adapter's item at pos
                    // in place.
                    adapter.setItem(importantDate, pos);
                    adapter.notifyItemChanged(pos);
                } else {
                    // A forced reload fetches the list again and scrolls back to the edited row.
                    new LoadData(pos).execute();
                }
            }

            @Override
            public void onRecordDeleted() {
                // After a delete, the list reloads from the top.
                new LoadData(0).execute();
            }
        });

        newFragment.setCancelable(true);

        Bundle bundle = new Bundle();
        // The id lets the dialog fetch the date itself when no object is passed.
        bundle.putLong(EventEditFragment.ARGS_EVENT_ID, id);
        // The object passed here is the one the adapter holds; the edit dialog works on a copy and
        // hands the saved one back through onDataSaved.
        bundle.putSerializable(EventEditFragment.ARGS_EVENT_DATA, importantDate);
        newFragment.setArguments(bundle);
        newFragment.show(ft, EventEditFragment.TAG);
    }


    /**
     * Lets the host reload the list from the top.
     */
    public void reloadData() {
        new LoadData(0).execute();
    }

    //Bind UI controlls to layout
    private void bindLayoutElements(View v) {
        this.recycler = v.findViewById(R.id.elf_recycler);
        this.swipeLayout = v.findViewById(R.id.elf_swiperefresh);
        this.message = v.findViewById(R.id.elf_message);
        this.addBtn = v.findViewById(R.id.el_add);
        // The add button opens the add dialog.
        addBtn.setOnClickListener(view -> openEventAddView());
    }
}
