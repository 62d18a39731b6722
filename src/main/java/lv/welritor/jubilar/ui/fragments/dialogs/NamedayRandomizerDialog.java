/*
 * Shows one randomly picked name day and lets the user open more detail for it. Each tap on the
 * randomize button runs a LoadData task, which asks DBMS for a random name day in the background
 * and retries while the names come back empty. onPostExecute stores the result in randomNameday
 * and fills the result layout. Tapping that layout reads randomNameday and opens
 * NamedaysMeaningsDialog when the database has meanings for that month and day; otherwise it opens
 * NamedayEditFragment for the row. The flag icon follows the calendar preference.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.NameDay;
import lv.welritor.jubilar.model.NameDayMeaning;
import lv.welritor.jubilar.ui.fragments.NamedayEditFragment;
import lv.welritor.jubilar.ui.views.CButton;
import lv.welritor.jubilar.ui.views.CalendarItemBlockView;
import lv.welritor.jubilar.utils.MediaUtils;

public class NamedayRandomizerDialog extends DialogFragment {
    public static String TAG = "FRAGMENT_NAMEDAYS_RANDOMIZER_DIALOG";

    private OnNamedayRandDialogEventListener mListener;
    /**
     * Last result passed to showRandomNameday, possibly null. The result layout's click handler
     * reads it at click time, so a tap refers to the most recent result.
     */
    private NameDay randomNameday = null;

    public NamedayRandomizerDialog() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_namedays_randomizer_dialog, container, false);
        bindLayoutElements(v);
        changeDialogStyle();
        // The calendar preference picks the flag drawable; when the preference is unset, "US" is
        // used.
        String calendar = PrefManager.getInstance().getPreferenceByName(PrefManager.CALENDAR, "US");
        calendarIcon.setImageResource(MediaUtils.getFlagDrawable(calendar));
        closeBtn.setEventsListener(() -> {
            dismiss();
        });
        // Each tap starts a new LoadData task, and the progress bar stays visible until that
        // task's onPostExecute has rendered its result.
        randBtn.setEventsListener(() -> {
            new NamedayRandomizerDialog.LoadData().execute();
        });
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Lets a touch outside the window dismiss the dialog; onStart sets this again once the
        // dialog is showing.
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
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Sizes the window to wrap its content in both directions. This is done in onStart,
            // when the dialog window exists with the fragment's view attached.
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialog.setCanceledOnTouchOutside(true);
        }
    }

    private void changeDialogStyle() {
        // Called from onCreateView, before the fragment's view becomes the dialog's content,
        // because Window.requestFeature must run before any content is added. The transparent
        // drawable replaces the default window background.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Hide title by removing default dialog title bar:
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
    }

    public interface OnNamedayRandDialogEventListener {
        void onCloseClicked();
    }
    public void setListener (OnNamedayRandDialogEventListener listener) {
        mListener = listener;
    }

    // Async task to load the data
    public class LoadData extends AsyncTask<Void, Void, NameDay> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected NameDay doInBackground(Void... voids) {
            // Each pass fetches once and counts the attempt. A null result leaves names unchanged,
            // so the loop goes on. For example, if the first fetch has empty names and the second
            // has names, two fetches are made.
            int retries = 0;
            NameDay nameDay = null;
            String names = "";
            do {
                nameDay = DBMS.getInstance(App.getContext()).getRandomNameDay();
                if (nameDay != null) { names = nameDay.getNames(); }
                retries++;
                // retries reaches 11 on the 11th fetch, so the loop stops there. The last fetched
                // value is returned, even if it is null or has empty names.
                if (retries > 10) { break; }
            } while(names.equals("") || names.isEmpty());
            return nameDay;
        }

        @Override
        protected void onPostExecute(NameDay data) {
            super.onPostExecute(data);
            // Renders first and then hides the progress bar; a null result makes the result layout
            // invisible.
            showRandomNameday(data);
            hideProgress();
        }
    }

    private void showRandomNameday(NameDay nameDay) {
        randomNameday = nameDay;
        if (nameDay != null) {
            txtNameday.setText(nameDay.getNames());
            txtAdditNameday.setText(nameDay.getAdditionalNames());
            calendarItem.setData(null, nameDay.getEventDateAsString(), 0, true, true);
            randomNamedayLayout.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the layout's space, so the wrap-content dialog
            // keeps its size.
            randomNamedayLayout.setVisibility(View.INVISIBLE);
        }
    }

    private void openNameDaysMeanings(NameDay nameDay) {
        if (nameDay != null) {
            // Meanings are queried on the main thread by the name day's month and day. A non-empty
            // list opens the meanings dialog, and an empty list falls back to the edit view.
            List<NameDayMeaning> list = DBMS.getInstance(App.getContext()).fetchNamedaysMeanings(nameDay.getFmonth(), nameDay.getFday());
            if (list.size() > 0) {
                // Any dialog already shown under the meanings tag is removed in the same
                // transaction. The transaction is added to the back stack, so Back returns to this
                // dialog.
                FragmentTransaction fTransaction = getActivity().getFragmentManager().beginTransaction();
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
                // With no meanings for that date, the name day's row id is handed to the edit
                // fragment instead.
                openEditView(nameDay.getId());
            }
        }
    }

    /**
     * Uses the same remove-previous and back-stack pattern as the meanings dialog. The row id is
     * passed under NamedayEditFragment.ARGS_ROW_ID.
     */
    private void openEditView(long rowId) {
        FragmentTransaction fTransaction = getActivity().getFragmentManager().beginTransaction();
        Fragment prev = getActivity().getFragmentManager().findFragmentByTag(NamedayEditFragment.TAG);
        if (prev != null) {
            fTransaction.remove(prev);
        }
        fTransaction.addToBackStack(null);

        NamedayEditFragment dialog = new NamedayEditFragment();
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
        closeBtn = view.findViewById(R.id.fnrd_close_btn);
        randBtn = view.findViewById(R.id.fnrd_randomize_btn);
        progressBar = view.findViewById(R.id.fnrd_progress);
        message = view.findViewById(R.id.fnrd_message);
        calendarIcon = view.findViewById(R.id.fnrd_country);
        randomNamedayLayout = view.findViewById(R.id.fnrd_random_result);
        txtNameday = view.findViewById(R.id.fnrd_nameday);
        txtAdditNameday = view.findViewById(R.id.fnrd_nameday_addit);
        calendarItem = view.findViewById(R.id.fnrd_calendar_item);

        // Set on item click listener
        randomNamedayLayout.setOnClickListener(v -> {
            openNameDaysMeanings(randomNameday);
        });

    }

    /**
     * Assigned in bindLayoutElements, so they are usable only after onCreateView has inflated the
     * layout.
     */
    LinearLayout randomNamedayLayout;
    AppCompatTextView txtNameday;
    AppCompatTextView txtAdditNameday;
    AppCompatImageView calendarIcon;
    CButton closeBtn;
    CButton randBtn;
    ProgressBar progressBar;
    AppCompatTextView message;
    CalendarItemBlockView calendarItem;
}
