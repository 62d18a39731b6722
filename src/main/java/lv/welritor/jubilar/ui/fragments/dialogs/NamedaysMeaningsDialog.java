/*
 * Lists the meanings stored for the date of one NameDay. That NameDay arrives as a Serializable
 * argument under ARGS_NAME_DAY. onCreateView reads it, shows its day and month, and fetches the
 * meanings from DBMS on the main thread by month and day. When the list is non-empty, it is bound
 * to a RecyclerView with a linear layout. onStart sizes the window to wrap its width and to three
 * quarters of the screen height.
 */
package lv.welritor.jubilar.ui.fragments.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.adapter.NamedaysMeaningsAdapter;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.model.NameDay;
import lv.welritor.jubilar.model.NameDayMeaning;
import lv.welritor.jubilar.ui.views.CButton;
import lv.welritor.jubilar.utils.DateAndTimeUtils;

public class NamedaysMeaningsDialog extends DialogFragment {
    public static String TAG = "FRAGMENT_NAMEDAYS_MEANING_DIALOG";
    /**
     * Caller must put a NameDay under this key before show, because both the date label and
     * loadData dereference it.
     */
    public static String ARGS_NAME_DAY = "ARGS_DATA_SOURCE";

    private OnNamedaysMeaningDialogEventListener mListener;
    private NamedaysMeaningsAdapter adapter;
    private NameDay nameDay = null;

    public NamedaysMeaningsDialog() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_namedays_meaning_dialog, container, false);
        bindLayoutElements(v);
        // The argument bundle must hold a NameDay here; a missing value makes the date and query
        // lines fail.
        nameDay = (NameDay) getArguments().getSerializable(ARGS_NAME_DAY);

        changeDialogStyle();

        closeBtn.setEventsListener(() -> {
            dismiss();
        });

        // Label text comes from the event date formatted as day and month.
        datetime.setText(DateAndTimeUtils.getDayAndMonth(nameDay.getEventDate()));
        loadData();

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is requested on the freshly created dialog, before any content is set,
        // which is the point at which requestFeature is allowed.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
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
        if (dialog != null)
        {
            // Height is 75% of the screen height, truncated to int; for example, a 2001 px screen
            // gives (int) 1500.75 = 1500.
            int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.75);
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, height);
            dialog.setCanceledOnTouchOutside(true);
        }
    }

    private void changeDialogStyle() {
        // Called from onCreateView, before the view is attached as dialog content. It also swaps
        // the window background for a transparent one.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Hide title by removing default dialog title bar:
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
    }

    public interface OnNamedaysMeaningDialogEventListener {
        void onCloseClicked();
    }
    public void setListener (OnNamedaysMeaningDialogEventListener listener) {
        mListener = listener;
    }

    private void loadData() {
        // Synchronous query on the UI thread, keyed by the month and day of the passed name day.
        List<NameDayMeaning> list = DBMS.getInstance(getActivity().getApplicationContext()).fetchNamedaysMeanings(nameDay.getFmonth(), nameDay.getFday());
        updateAdapter(list);
    }

    private void updateAdapter(List<NameDayMeaning> list) {
        // A null or empty list leaves the recycler with no adapter, so the list area stays blank.
        if (list != null && !list.isEmpty()) {
            adapter = new NamedaysMeaningsAdapter<NameDayMeaning>(list, new NamedaysMeaningsAdapter.OnClickListener() {
                // Item clicks are accepted but do nothing.
                @Override
                public void onItemClicked(Object data) {

                }
            });
            recycler.setAdapter(adapter);
            recycler.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        }
    }

    private void bindLayoutElements(View view) {
        recycler = view.findViewById(R.id.fnmd_recycler);
        closeBtn = view.findViewById(R.id.fnmd_close_btn);
        datetime = view.findViewById(R.id.fnmd_date);
    }

    /**
     * Assigned in bindLayoutElements during onCreateView.
     */
    RecyclerView recycler;
    CButton closeBtn;
    AppCompatTextView datetime;
}
