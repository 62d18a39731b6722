/*
 * Shows one month's name days in a swipe-to-refresh list and opens an edit dialog for a row. The
 * month comes from the ARGS_MONTH_ID argument. LoadData reads that month's rows from DBMS off the
 * main thread, builds a fresh adapter, scrolls to today when the month is the current one, and
 * stops the refresh spinner. Tapping a row, or choosing edit in the long-press menu, opens
 * NamedayEditFragment, and its save callback replaces just that row in the adapter.
 */
package lv.welritor.jubilar.ui.fragments;

import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.adapter.NamedaysFragmentListAdapter;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.model.CustomCalendarDate;
import lv.welritor.jubilar.model.NameDay;
import lv.welritor.jubilar.ui.activities.NamedaysListActivity;
import lv.welritor.jubilar.utils.Constants;
import lv.welritor.jubilar.utils.DateAndTimeUtils;

public class NameDaysFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Bundle key for this page's month id; when the fragment has no arguments the month stays 0.
     */
    public static String ARGS_MONTH_ID = "ARGS_MONTH_ID";

    private NamedaysFragmentListAdapter adapter;
    /**
     * Month shown by this page. It is compared with today's month for scrolling and, minus one,
     * with the activity's selected tab.
     */
    private int mSelectedMonthTabId = 0;
    SwipeRefreshLayout swipeLayout;
    RecyclerView recycler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.namesdays_fragment, container, false);

        bindLayoutElements(view);

        swipeLayout.setOnRefreshListener(this);

        if (getArguments() != null) {
            mSelectedMonthTabId = getArguments().getInt(ARGS_MONTH_ID);
        }

        registerForContextMenu(recycler);

        // The first load starts here; pulling down reruns the same task through onRefresh.
        new LoadData().execute();

        return view;
    }

    @Override
    public void onRefresh() {
        new LoadData().execute();
    }

    private void updateAdapter(List<NameDay> namesList) {
        // A new adapter is built on every load instead of updating the old one; a row click passes
        // that row's id and position to openEditView.
        adapter = new NamedaysFragmentListAdapter(
                getActivity().getBaseContext(),
                namesList,
                mSelectedMonthTabId,
                (obj, position) -> openEditView(((NameDay) obj).getId(), position));


        if (recycler != null) {
            recycler.setAdapter(adapter);
            recycler.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));

            goToCurrentDay();
        }
    }

    private void goToCurrentDay() {
        CustomCalendarDate today = DateAndTimeUtils.getCurrentCalendarParts(null);

        // Only the current month's page scrolls: on the 15th, position 14 is brought into view.
        if (mSelectedMonthTabId == today.getMonth()) {
            int day = today.getDay() - 1; // recycler rows start with 0
            recycler.scrollToPosition(day);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.namedays_list_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // Every month page gets the menu's item; only the visible page, whose adapter holds the
        // long-pressed row, handles it.
        if (item.getItemId() == R.id.nlcm_edit && mSelectedMonthTabId - 1 == NamedaysListActivity.currentSelectedTab) {

            if (NamedaysFragmentListAdapter.selectedItem != null) {

                long objId = NamedaysFragmentListAdapter.selectedItem.getId();
                // The id comes from the adapter class's static selected item, while the position
                // comes from this page's own adapter.
                openEditView(objId, adapter.getRowPos());
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    private void showProgress() {
        swipeLayout.setRefreshing(true);
    }

    private void hideProgress() {
        swipeLayout.setRefreshing(false);
    }



    private void openEditView(long nameDayRowId, int position) {
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();

        // The edit dialog is a framework DialogFragment, so it goes through the activity's
        // framework FragmentManager. Any dialog already under the same tag is removed in the same
        // transaction, so only one is shown.
        android.app.Fragment prev = getActivity().getFragmentManager().findFragmentByTag(NamedayEditFragment.TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        // Pressing back pops this transaction, which closes the dialog.
        ft.addToBackStack(null);

        NamedayEditFragment newFragment = new NamedayEditFragment();
        // The lambda reads the adapter field when the save arrives, so after a refresh it writes
        // into the newest adapter at the old position, and only that row is redrawn.
        newFragment.setListener(nameDay -> {
            adapter.setItem(nameDay, position);
            adapter.notifyItemChanged(position);
        });
        newFragment.setCancelable(true);

        Bundle args = new Bundle();
        args.putLong(NamedayEditFragment.ARGS_ROW_ID, nameDayRowId);

        newFragment.setArguments(args);

        newFragment.show(ft, NamedayEditFragment.TAG);
    }

    private void bindLayoutElements(View view) {
        recycler = view.findViewById(R.id.nf_recycler);
        swipeLayout = view.findViewById(R.id.nf_swiperefresh);
    }

    /**
     * It is an inner class so it can read mSelectedMonthTabId and call the fragment's view
     * helpers. onPreExecute and onPostExecute run on the main thread; doInBackground does not.
     */
    public class LoadData extends AsyncTask<Void, Void, List<NameDay>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected List<NameDay> doInBackground(Void... arg0) {
            List<NameDay> namesList;

            try {
                namesList = DBMS.getInstance(App.getContext()).fetchNamesDaysList(
                        -1,
                        mSelectedMonthTabId,
                        null,
                        Constants.SORTBY.DEFAULT);

            } catch (Exception e) {
                // A failed query yields an empty list, so the page shows no rows instead of
                // crashing.
                e.printStackTrace();
                namesList = new ArrayList<>();
            }

            return namesList;
        }

        @Override
        protected void onPostExecute(List<NameDay> result) {
            super.onPostExecute(result);

            try {
                // hideProgress comes after updateAdapter, so the spinner stops once the new rows
                // are bound.
                updateAdapter(result);
                hideProgress();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
