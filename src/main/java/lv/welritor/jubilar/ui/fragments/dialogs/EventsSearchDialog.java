/*
 * Searches stored events by text typed into a SearchView and lists the matches in a dialog three
 * quarters of the screen tall. Each text change or submit goes through lookupData, which either
 * starts a LoadData task or clears the list when the text is too short. The task reads the current
 * query, searches the database off the main thread and passes the results to updateAdapter.
 * Tapping a row opens EventEditFragment for that event, and a save or delete there starts a new
 * search; tapping a reminder icon toggles the reminder and redraws that row.
 */
package lv.welritor.jubilar.ui.fragments.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.adapter.EventsListAdapter;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.FilterDto;
import lv.welritor.jubilar.model.ImportantDate;
import lv.welritor.jubilar.ui.fragments.EventEditFragment;
import lv.welritor.jubilar.ui.views.CButton;
import lv.welritor.jubilar.utils.Constants;

public class EventsSearchDialog extends DialogFragment {

    public static String TAG = "FRAGMENT_EVENTS_SEARCH_DIALOG";
    public static String ARGS_NAME_DAY = "ARGS_DATA_SOURCE";

    CButton closeBtn;
    RecyclerView recycler;
    SearchView searchView;
    private EventsListAdapter adapter;
    private OnEventsSearchDialogEventListener mListener;
    ProgressBar progressBar;
    AppCompatTextView message;
    /**
     * Text must be longer than this to search: with 2, "ab" clears the list while "abc" runs a
     * query.
     */
    private int SEARCH_THRESHOLD = 2;

    public EventsSearchDialog() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void changeDialogStyle() {
        // Note: removes title bar space
        if (getDialog() != null) {
            if (getDialog().getWindow() != null) {
                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_events_search_dialog, container, false);

        bindLayoutElements(view);

        changeDialogStyle();

        closeBtn.setEventsListener(() -> {
            EventsSearchDialog.this.dismiss();
        });

        searchView.setQueryHint(App.getContext().getResources().getString(R.string.enter_search_keyword));

        // Both submit and every text change run the same lookup, so results follow typing;
        // returning false leaves SearchView's own handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {

                lookupData(s);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                lookupData(s);
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                // Closing passes null, which clears the list without a query. Whether the
                // no-results message shows then depends on the query text still in the view.
                lookupData(null);

                return false;
            }
        });

        return view;
    }

    /**
     * Null text, or text no longer than SEARCH_THRESHOLD, clears the list. Longer text starts a
     * new LoadData on every call, so fast typing can start several tasks.
     */
    private void lookupData(String text) {
        if(text != null) {
            if(text.length() > SEARCH_THRESHOLD) {
                new LoadData().execute();
            }else {
                updateAdapter(null);
            }
        }else {
            updateAdapter(null);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.setCanceledOnTouchOutside(true);
        return d;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        // Handle dialog size
        if (dialog != null) {
            int width = LinearLayout.LayoutParams.WRAP_CONTENT;

            // A display 2000 pixels tall, for example, gives 1500; the cast drops any fraction.
            int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.75); // Note: Gives dialog height of 3/4 of screen
            getDialog().getWindow().setLayout(width, height);
            dialog.setCanceledOnTouchOutside(true);

        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread, around doInBackground, which runs on
     * a worker thread.
     */
    public class LoadData extends AsyncTask<Void, Void, List<ImportantDate>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            EventsSearchDialog.this.showProgress();
        }

        @Override
        protected List<ImportantDate> doInBackground(Void... voids) {

            // The query is read when the task runs, so the search uses the text at that moment.
            // The threshold is checked again because the text may have become shorter since the
            // task started.
            String filter = searchView.getQuery().toString();
            List<ImportantDate> importantDateList = new ArrayList<>();

            try {
                if(filter.length() > SEARCH_THRESHOLD) {
                    // The text goes in the FilterDto's first field. The HIDE_PASSED_EVENTS
                    // preference, false when unset, is honoured, and results are sorted by date
                    // ascending.
                    importantDateList = DBMS.getInstance(getActivity().getApplicationContext()).fetchEvents(-1, -1, -1, new FilterDto(filter, null, null, null, null), PrefManager.getInstance().getBooleanPreferenceByName(PrefManager.HIDE_PASSED_EVENTS, false), Constants.SORTBY.DATEASC);
                }
            } catch (Exception e) {
                // Any failure is printed and the empty list is returned, which updateAdapter shows
                // as no results.
                e.printStackTrace();
            }

            return importantDateList;
        }

        @Override
        protected void onPostExecute(List<ImportantDate> importantDates) {
            super.onPostExecute(importantDates);

            updateAdapter(importantDates);

            EventsSearchDialog.this.hideProgress();
        }
    }


    public interface OnEventsSearchDialogEventListener  {

        void onCloseClicked();
    }

    public void setListener(OnEventsSearchDialogEventListener listener) {
        this.mListener = listener;
    }

    /**
     * Null or empty data hides the list with INVISIBLE, which keeps its space. The message then
     * shows only if the query is long enough to have been searched: "abc" with no matches shows
     * it, while "ab" does not. Otherwise a new adapter replaces the old one, with click handlers
     * bound to this data.
     */
    private void updateAdapter(List<ImportantDate> data) {

        if(data == null || data.isEmpty()) {
            if(searchView.getQuery().toString().length() > SEARCH_THRESHOLD) {
                message.setVisibility(View.VISIBLE);
            }else {
                message.setVisibility(View.GONE);
            }
            recycler.setVisibility(View.INVISIBLE);
        }else {
            adapter = new EventsListAdapter(App.getContext(), data, new EventsListAdapter.OnClickListener() {
                @Override
                public void onItemClicked(Object obj, int position) {

                    ImportantDate  importantDate = (ImportantDate) obj;

                    EventsSearchDialog.this.openEventEditView(importantDate.getId(), position);

                }

                @Override
                public void onReminderIconClicked(Object obj, int position) {

                    ImportantDate  importantDate = (ImportantDate) obj;

                    // Toggles on the main thread. The database returns the new reminder state,
                    // which is stored on the item before only that row is redrawn.
                    importantDate.setReminderOn(DBMS.getInstance(getActivity().getApplicationContext()).toggleImportantDateReminder(importantDate));
                    adapter.notifyItemChanged(position);

                }
            });
            recycler.setAdapter(adapter);
            recycler.setLayoutManager(new LinearLayoutManager(App.getContext()));

            recycler.setVisibility(View.VISIBLE);

            if(data.size() > 0 || searchView.getQuery().toString().length() <= SEARCH_THRESHOLD) {
                message.setVisibility(View.GONE);
            }else {
                message.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    private void openEventEditView(long impDayId, int position) {
        // Note: Displays event edit/create view, opens it in dialog
        FragmentManager fm = EventsSearchDialog.this.getActivity().getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = EventsSearchDialog.this.getActivity().getFragmentManager().findFragmentByTag(EventEditFragment.TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        EventEditFragment editFragment = new EventEditFragment();
        editFragment.setListener(new EventEditFragment.OnEventEditListener() {
            @Override
            public void onDataSaved(ImportantDate impDate, boolean forceFullReload) {
                // A save searches again only when it asks for no full reload; a delete always
                // searches again.
                if(!forceFullReload) {
                    new LoadData().execute();
                }
            }

            @Override
            public void onRecordDeleted() {
                new LoadData().execute();
            }
        });
        editFragment.setCancelable(true);

        Bundle args = new Bundle();
        args.putLong(EventEditFragment.ARGS_EVENT_ID, impDayId);

        editFragment.setArguments(args);
        // show adds the fragment under its tag and commits the transaction, so the next call here
        // can find it and remove it.
        editFragment.show(ft, EventEditFragment.TAG);
    }

    /**
     * Must run before onCreateView sets the listeners and hint, since they use these fields.
     */
    private void bindLayoutElements(View view) {
        recycler = view.findViewById(R.id.fesd_recycler);
        closeBtn = view.findViewById(R.id.fesd_close_btn);
        searchView = view.findViewById(R.id.fesd_search_view);
        progressBar = view.findViewById(R.id.fesd_progress);
        message = view.findViewById(R.id.fesd_message);
    }
}
