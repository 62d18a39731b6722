/*
 * Lists the nearest important dates. The user can edit an entry, switch its reminder, add a new
 * entry with the floating button, or search the web for an entry's name from a context menu.
 * LoadData takes the list cached in DataManager, or fetches it from DBMS and caches it, and a new
 * adapter is then built on the main thread. onRefresh clears that cache before it loads, so swipe
 * refresh, a forced reload after an edit, a deletion and a new entry all query the database again.
 * The view is inflated once and kept across configuration changes by the retained instance.
 */
package lv.welritor.jubilar.ui.fragments;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.adapter.NearestImportantDatesAdapter;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.helpers.DataManager;
import lv.welritor.jubilar.model.ImportantDate;

public class NearestEventsFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {
    private View view;
    RecyclerView recycler;
    AppCompatTextView message;
    FloatingActionButton addBtn;
    SwipeRefreshLayout swipeLayout;
    private NearestImportantDatesAdapter adapter;

    public NearestEventsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflation, binding and the first load happen only once for each retained instance. Later
        // calls return the same view.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_nearest_events, container, false);
            bindLayoutElements(view);
            swipeLayout.setOnRefreshListener(this);
            // Registering the recycler makes long presses open the menu built in
            // onCreateContextMenu.
            registerForContextMenu(recycler);
            recycler.setHasFixedSize(true);
            // The view cache keeps up to 20 detached rows that can come back without being bound
            // again. setHasFixedSize tells the recycler that its own size does not change with the
            // adapter's content.
            recycler.setItemViewCacheSize(20);
            recycler.setDrawingCacheEnabled(true);
            recycler.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
            new LoadData().execute();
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

    private void updateAdapter(List<ImportantDate> list) {
        // A non-empty list replaces the adapter entirely. A null or empty list hides the recycler
        // and shows the message with its existing text.
        if (list != null && !list.isEmpty()) {
            recycler.setVisibility(View.VISIBLE);
            adapter = new NearestImportantDatesAdapter(getActivity().getBaseContext(), list, new NearestImportantDatesAdapter.OnClickListener() {
                @Override
                public void onItemClicked(Object item, int position) {
                    ImportantDate data = (ImportantDate) item;
                    openEventEditView(data.getId(), position, data);
                }

                @Override
                public void onReminderIconClicked(Object item, int position) {
                    ImportantDate data = (ImportantDate) item;

                    // DBMS switches the stored reminder and returns the new state. That state is
                    // written back onto the item so the row redraws with it at that position.
                    data.setReminderOn(DBMS.getInstance(getActivity().getApplicationContext()).toggleImportantDateReminder(data));
                    adapter.notifyItemChanged(position);
                }
            });
            recycler.setAdapter(adapter);
        } else {
            recycler.setVisibility(View.GONE);
            showMessage(null);
        }
    }

    private void setListviewSelection(final ListView listView, final int pos) {
        // The selection runs in a posted Runnable, so it applies after the list's pending layout.
        // getChildAt counts only the rows attached at that moment, so v is null when pos falls
        // outside them, and then no focus is requested.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(pos);
                View v = listView.getChildAt(pos);
                if (v != null)
                    v.requestFocus();
            }
        });
    }

    /**
     * Keeps the first occurrence of each string, in input order. For example, {"a","b","a"} adds
     * a, adds b and rejects the second a; result then holds [a, b, null] with j = 2, and copyOf
     * trims it to {"a","b"}. An empty array gives an empty array, a single null element is kept
     * like any other value, and a null array throws on srcArr.length.
     */
    public static String[] removeDuplicates(String[] srcArr) {
        // remove duplicates using set
        Set<String> mset = new HashSet<String>();
        String[] result = new String[srcArr.length];

        int j = 0;

        for (String t : srcArr) {
            if (mset.add(t)) {
                result[j++] = t;
            }
        }
        return Arrays.copyOf(result, j);
    }

    @Override
    public void onRefresh() {
        // Clearing the cache makes doInBackground see null and query DBMS again.
        DataManager.getInstance().clearNearestImportantDatesList();
        new NearestEventsFragment.LoadData().execute();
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

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Every row uses the same menu resource. Which entry it acts on is decided later, in
        // onContextItemSelected.
        getActivity().getMenuInflater().inflate(R.menu.nearest_imp_dates_list_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        if (item.getItemId() == R.id.nidlcm_more_information_on_the_web) {
            try {
                // The target comes from the adapter's getLongSelectedItem, not from the menu info.
                // A null there does nothing, and any exception, including a browser that is not
                // installed, is caught and printed.
                if (adapter.getLongSelectedItem() != null) {
                    openWebBrowser(adapter.getLongSelectedItem().getName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returns the superclass result for every item, the handled one included.
        return super.onContextItemSelected(item);
    }

    private void openWebBrowser(String query) {
        // The name is trimmed, lower-cased and URL-encoded into a Google search query. For
        // example, " Easter Day " becomes q=easter%20day.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=" + Uri.encode(query.trim().toLowerCase())));
        // With the package fixed, startActivity throws ActivityNotFoundException when that package
        // is not installed, instead of offering another browser.
        intent.setPackage("com.android.chrome");
        startActivity(intent);
    }

    /**
     * Disables every item with the given id. A null menu is ignored.
     */
    private void disableContextMenuItem(ContextMenu menu, int id) {
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                final MenuItem menuItem = menu.getItem(i);
                if (menuItem.getItemId() == id) {
                    menuItem.setEnabled(false);
                }
            }
        }
    }

    /**
     * The list travels from the background thread to onPostExecute as the task's return value.
     */
    public class LoadData extends AsyncTask<Void, Void, List<ImportantDate>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgress();
            hideMessage();
        }

        @Override
        protected List<ImportantDate> doInBackground(Void... params) {

            // A non-null cached list is returned as it is, without touching the database.
            List<ImportantDate> data = DataManager.getInstance().getNearestImportantDatesList();

            if (data == null) {
                try {
                    data = DBMS.getInstance(App.getContext()).fetchNearestImportantDates();

                    // The list is cached only after a fetch that succeeds. On an exception, data
                    // stays null and the empty message is shown.
                    DataManager.getInstance().setNearestImportantDatesList(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return data;
        }

        @Override
        protected void onPostExecute(List<ImportantDate> data) {
            super.onPostExecute(data);

            try {
                updateAdapter(data);
                // hideProgress sits inside the try after updateAdapter, so it runs only when
                // updateAdapter returns normally.
                hideProgress();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
    }

    private void openEventEditView(final long id, final int pos, final ImportantDate data) {
        // Both the id and the full item go to the editor. pos is kept in the listener so that row
        // can be updated in place.
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        android.app.Fragment prev = getActivity().getFragmentManager().findFragmentByTag(EventEditFragment.TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        // Removing a previous editor under the same tag and adding the transaction to the back
        // stack keeps one editor open and lets Back close it.
        ft.addToBackStack(null);

        final EventEditFragment dialog = new EventEditFragment();
        dialog.setListener(new EventEditFragment.OnEventEditListener() {

            @Override
            public void onDataSaved(ImportantDate data, boolean forceFullReload) {
                // Without a forced reload the item is replaced in place at its position; a forced
                // one reloads the list so the item finds its place.
                if (!forceFullReload) {
                    adapter.setItem(data, pos);
                    adapter.notifyItemChanged(pos);
                } else {
                    onRefresh();
                }
            }

            @Override
            public void onRecordDeleted() {
                // A deletion changes the number of rows, so the list is reloaded rather than
                // edited in place.
                onRefresh();
            }
        });
        dialog.setCancelable(true);
        Bundle args = new Bundle();
        args.putLong(EventEditFragment.ARGS_EVENT_ID, id);
        args.putSerializable(EventEditFragment.ARGS_EVENT_DATA, data);
        dialog.setArguments(args);
        dialog.show(ft, EventEditFragment.TAG);
    }

    private void openEventAddView() {
        FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
        android.app.Fragment prev = getActivity().getFragmentManager().findFragmentByTag(EventAddFragment.TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        final EventAddFragment dialog = new EventAddFragment();
        dialog.setListener(new EventAddFragment.OnEventCreateListener() {

            @Override
            public void onDataCreated() {
                // A new entry reaches the list only through onRefresh, which queries the database
                // again.
                onRefresh();
            }
        });
        dialog.setCancelable(true);
        dialog.show(ft, EventEditFragment.TAG);
    }

    private void bindLayoutElements(View layout) {
        swipeLayout = layout.findViewById(R.id.fnid_swiperefresh);
        recycler = layout.findViewById(R.id.fnid_recycler);
        message = layout.findViewById(R.id.fnid_message);
        addBtn = layout.findViewById(R.id.fnid_add_event);
        // The floating button opens the add dialog.
        addBtn.setOnClickListener(v -> openEventAddView());
    }
}
