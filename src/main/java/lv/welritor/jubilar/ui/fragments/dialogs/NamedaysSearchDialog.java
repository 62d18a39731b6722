/*
 * Searches all name days by a typed keyword and lets the user open details for a match. Every
 * query change or submit goes to lookupData. A query longer than SEARCH_THRESHOLD starts a
 * LoadData task; a shorter query, or closing the search view, clears the results. LoadData fills
 * the namedaysListFull cache from DBMS when it is null or empty, then filters it by
 * case-insensitive substring against the query text read at run time. The matches go to
 * updateAdapter. Tapping a row opens meanings or the edit view, and saving an edit drops the cache
 * and reruns the search.
 */
package lv.welritor.jubilar.ui.fragments.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.adapter.NamedaysFragmentListAdapter;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.NameDay;
import lv.welritor.jubilar.model.NameDayMeaning;
import lv.welritor.jubilar.ui.fragments.NamedayEditFragment;
import lv.welritor.jubilar.ui.views.CButton;
import lv.welritor.jubilar.utils.Constants;
import lv.welritor.jubilar.utils.MediaUtils;

public class NamedaysSearchDialog extends DialogFragment {
    public static String TAG = "SEARCH_DIALOG";
    public static String ARGS_NAME_DAY = "ARGS_DATA_SOURCE";

    private OnNamedaysSearchDialogEventListener mListener;
    /**
     * Cache of the full name-day list. It starts empty and is set to null after an edit; either
     * state makes the next LoadData refetch it.
     */
    private List<NameDay> namedaysListFull = new ArrayList<>();
    private NamedaysFragmentListAdapter adapter;
    /**
     * The query must be strictly longer than this, so with 2 a search needs at least 3 characters.
     */
    private int SEARCH_THRESHOLD = 2;

    public NamedaysSearchDialog() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void changeDialogStyle() {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Hide title by removing default dialog title bar:
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_namedays_search_dialog, container, false);
        bindLayoutElements(v);
        changeDialogStyle();

        // The flag icon follows the calendar preference, falling back to "US".
        String calendar = PrefManager.getInstance().getPreferenceByName(PrefManager.CALENDAR, "US");
        calendarIcon.setImageResource(MediaUtils.getFlagDrawable(calendar));

        closeBtn.setEventsListener(new CButton.OnCButtonEventsListener() {
            @Override
            public void onButtonClicked() {
                dismiss();
            }
        });

        // Search view configuration
        searchView.setQueryHint(App.getContext().getResources().getString(R.string.enter_search_keyword));
        // Submit and every text change take the same path. Returning false leaves the SearchView's
        // default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                lookupData(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                lookupData(newText);
                return false;
            }
        });
        // Closing the search view clears the list through lookupData(null).
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                lookupData(null);
                return false;
            }
        });

        return v;
    }

    private void lookupData(String keyword) {
        // For example, "Ann" (length 3 > 2) starts a search, while "An" (length 2) or null only
        // clears the list through updateAdapter(null).
        if (keyword != null) {
            if (keyword.length() > SEARCH_THRESHOLD) {
                // Load data
                new LoadData().execute();
            } else {
                updateAdapter(null);
            }
        }
        else {
            updateAdapter(null);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.75);
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, height);
            dialog.setCanceledOnTouchOutside(true);
        }
    }

    public interface OnNamedaysSearchDialogEventListener {
        void onCloseClicked();
    }
    public void setListener (OnNamedaysSearchDialogEventListener listener) {
        mListener = listener;
    }

    /**
     * A fresh adapter and layout manager are built on each call with a non-empty list. Row clicks
     * hand the tapped NameDay and its position to openNameDaysMeanings.
     */
    private void updateAdapter(List<NameDay> list) {
        if (list != null && !list.isEmpty()) {
            // The adapter returns an untyped item, so it is cast back to NameDay before being
            // passed on.
            adapter = new NamedaysFragmentListAdapter<NameDay>(null, list, 0, (nameDay, pos) -> {
                openNameDaysMeanings((NameDay) nameDay, pos);
            });
            recycler.setAdapter(adapter);
            recycler.setLayoutManager(new LinearLayoutManager(App.getContext()));
            recycler.setVisibility(View.VISIBLE);
            if (list.size() <= 0 && searchView.getQuery().toString().length() > SEARCH_THRESHOLD) {
                message.setVisibility(View.VISIBLE);
            } else {
                message.setVisibility(View.GONE);
            }
        } else {
            // With no matches, the message shows only while the query is past the threshold, so it
            // appears for a real search with no results and not for a short or empty query.
            if (searchView.getQuery().toString().length() > SEARCH_THRESHOLD) {
                message.setVisibility(View.VISIBLE);
            } else {
                message.setVisibility(View.GONE);
            }
            // INVISIBLE keeps the recycler's space within the fixed-height window.
            recycler.setVisibility(View.INVISIBLE);
        }
    }

    private void openNameDaysMeanings(NameDay nameDay, int position) {
        if (nameDay != null) {
            // Meanings are fetched on the UI thread by month and day. A non-empty list opens the
            // meanings dialog; an empty list opens the edit view for the row.
            List<NameDayMeaning> list = DBMS.getInstance(App.getContext()).fetchNamedaysMeanings(nameDay.getFmonth(), nameDay.getFday());
            if (list.size() > 0) {
                FragmentTransaction fTransaction = getActivity().getFragmentManager().beginTransaction();
                // Any earlier meanings dialog is removed in the same transaction, and the
                // transaction goes on the back stack so Back returns here.
                Fragment prev = getActivity().getFragmentManager().findFragmentByTag(NamedaysMeaningsDialog.TAG);
                if (prev != null) {
                    fTransaction.remove(prev);
                }
                fTransaction.addToBackStack(null);

                NamedaysMeaningsDialog dialog = new NamedaysMeaningsDialog();
                dialog.setCancelable(true);
                Bundle args = new Bundle();
                args.putSerializable(NamedaysMeaningsDialog.ARGS_NAME_DAY, nameDay);
                dialog.setArguments(args);
                dialog.show(fTransaction, NamedaysMeaningsDialog.TAG);
            } else {
                openEditView(nameDay.getId(), position);
            }
        }
    }

    private void openEditView(long rowId, int pos) {
        FragmentTransaction fTransaction = getActivity().getFragmentManager().beginTransaction();
        Fragment prev = getActivity().getFragmentManager().findFragmentByTag(NamedayEditFragment.TAG);
        if (prev != null) {
            fTransaction.remove(prev);
        }
        fTransaction.addToBackStack(null);

        NamedayEditFragment dialog = new NamedayEditFragment();
        // After the edit fragment reports back, the cache is dropped and LoadData reruns, so the
        // results are refiltered from freshly fetched data.
        dialog.setListener(data -> {
            namedaysListFull = null;
            new LoadData().execute();
        });
        dialog.setCancelable(true);
        Bundle args = new Bundle();
        args.putLong(NamedayEditFragment.ARGS_ROW_ID, rowId);
        dialog.setArguments(args);
        dialog.show(fTransaction, NamedayEditFragment.TAG);
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    private void bindLayoutElements(View view) {
        recycler = view.findViewById(R.id.fnsd_recycler);
        closeBtn = view.findViewById(R.id.fnsd_close_btn);
        searchView = view.findViewById(R.id.fnsd_search_view);
        progressBar = view.findViewById(R.id.fnsd_progress);
        message = view.findViewById(R.id.fnsd_message);
        calendarIcon = view.findViewById(R.id.fnsd_country);
    }

    RecyclerView recycler;
    SearchView searchView;
    CButton closeBtn;
    ProgressBar progressBar;
    AppCompatTextView message;
    AppCompatImageView calendarIcon;

    // Async task to load the data
    public class LoadData extends AsyncTask<Void, Void, List<NameDay>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected List<NameDay> doInBackground(Void... voids) {
            // Refetch when the cache is null after an edit or still empty; otherwise the cached
            // list is reused across keystrokes.
            if (namedaysListFull == null || namedaysListFull.size() <= 0)
                namedaysListFull = DBMS.getInstance(App.getContext()).fetchNamesDaysList(-1, 0, null, Constants.SORTBY.DEFAULT);

            // The keyword is read when the task runs, so each task filters the query text current
            // at that moment.
            String keyword = searchView.getQuery().toString();
            List<NameDay> nameDayList = new ArrayList<NameDay>();
            try {
                // Rechecks the threshold because the query may have shortened since the task was
                // started.
                if (keyword != null && keyword.length() > SEARCH_THRESHOLD) {
                    for (NameDay rowData : namedaysListFull) {
                        // Matches if any of the three name fields contains the keyword after both
                        // are trimmed and lowercased; for example, " ANN " becomes "ann" and
                        // matches "Anna".
                        if (rowData.getNameDays().trim().toLowerCase().contains(keyword.trim().toLowerCase()) ||
                                rowData.getNormalizedNames().trim().toLowerCase().contains(keyword.trim().toLowerCase()) ||
                                rowData.getNormalizedAdditionalNames().trim().toLowerCase().contains(keyword.trim().toLowerCase())) {
                            nameDayList.add(rowData);
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception is printed, and the matches gathered so far are still returned.
                ex.printStackTrace();
            }
            return nameDayList;
        }

        @Override
        protected void onPostExecute(List<NameDay> data) {
            super.onPostExecute(data);
            // Update views
            updateAdapter(data);
            // The progress bar is hidden only after updateAdapter has applied the results.
            hideProgress();
        }
    }
}
