/*
 * Dialog that edits the names of one name-day row, chosen by the ROW_ID argument. onCreateView
 * styles the window and binds views. loadData then fetches the row, plus the meanings for its
 * month and day, from DBMS and fills the inputs; a missing row closes the dialog. Save checks the
 * names field, writes the trimmed names back through DBMS, calls the OnNameDayEditListener only
 * when the update reports success, shows a snackbar with the outcome and closes. The meanings
 * button appears only when meanings exist and opens NamedaysMeaningsDialog with the loaded row.
 */
package lv.welritor.jubilar.ui.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.model.NameDay;
import lv.welritor.jubilar.model.NameDayMeaning;
import lv.welritor.jubilar.ui.fragments.dialogs.NamedaysMeaningsDialog;
import lv.welritor.jubilar.ui.views.CButton;
import lv.welritor.jubilar.utils.DateAndTimeUtils;
import lv.welritor.jubilar.utils.SystemUtils;

public class NamedayEditFragment extends DialogFragment {
    /**
     * Fragment-manager tag that callers use to find and replace an open edit dialog.
     */
    public static String TAG = "FRAGMENT_NAMEDAY_EDIT";
    public static String ARGS_ROW_ID = "ROW_ID";

    // this callback we use if we need to notify parent fragment when data changed, so it can update the GUI
    public interface OnNameDayEditListener {
        void onDataSaved(NameDay nameDay);
    }

    /**
     * Set by the opener before show; while null, saves are not reported to anyone.
     */
    private OnNameDayEditListener mListener;
    private long rowId;
    /**
     * Stays null until loadData finds the row; saveData and the meanings button both test it.
     */
    private NameDay nameDay=null;

    AppCompatEditText namedaysInput;
    AppCompatEditText addnamedaysInput;
    AppCompatTextView dateInfo;
    AppCompatTextView meaningsBtn;
    CButton btnSave;
    CButton btnCancel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nameday_edit, container, false);

        // Window features can only be requested before the window's content is added, so the
        // styling runs here, before the dialog receives this view.
        changeDialogStyle();

        bindLayoutElements(view);

        if (getArguments() != null) {
            // The id is written with putLong; getSerializable returns it boxed as a Long.
            rowId = (Long) getArguments().getSerializable(ARGS_ROW_ID);
        } else {
            dismiss();
        }

        // Loading fills the bound views and uses rowId, so it must come after both are set.
        loadData();

        btnCancel.setEventsListener(() ->  {
            dismiss();
        });

        btnSave.setEventsListener(this::saveData);
        return view;
    }

    private void changeDialogStyle() {
        if (getDialog()!=null && getDialog().getWindow()!=null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Tapping outside the dialog closes it without saving.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void setListener(OnNameDayEditListener listener) {
        mListener = listener;
    }

    private void loadData() {

        // The row is read synchronously, so the dialog is filled before it first appears.
        nameDay = DBMS.getInstance(getActivity().getApplicationContext()).fetchNamesDay(rowId);

        // A missing row closes the dialog before its month and day are read. Its dialog has no
        // view yet, so it is closed as a plain fragment.
        if (nameDay==null) {
            setShowsDialog(false);
            dismiss();
            return;
        }

        List<NameDayMeaning> list = DBMS.getInstance(App.getContext()).fetchNamedaysMeanings(
                nameDay.getFmonth(),
                nameDay.getFday());

        // The label is set every time; only its visibility depends on whether any meanings exist
        // for this date.
        meaningsBtn.setText(getActivity().getBaseContext().getResources().getString(R.string.nameday_meanings));
        if (list.size()>0) {
            showMeaningsButton();
        } else  {
            hideMeaningsButton();
        }

        namedaysInput.setText(nameDay.getNames());
        addnamedaysInput.setText(nameDay.getAdditionalNames());
        dateInfo.setText (DateAndTimeUtils.getDayAndMonth(nameDay.getEventDate()));
    }

    private void showMeaningsButton() {
        meaningsBtn.setVisibility(View.VISIBLE);
    }

    private void hideMeaningsButton() {
        meaningsBtn.setVisibility(View.GONE);
    }

    private void saveData() {
        boolean result = false;

        // A previous error is cleared first, so a retry after a failed check shows only the new
        // state.
        namedaysInput.setError(null);

        if (nameDay!=null) {
            // Empty names keep the dialog open with an error on the field, and nothing is written.
            if (namedaysInput.getText().toString().isEmpty()) {
                namedaysInput.setError(App.getContext().getResources().getString(R.string.mandatory_field));
                return;
            }

            nameDay.setNames(namedaysInput.getText().toString().trim());

            if (!namedaysInput.getText().toString().isEmpty()) {
                nameDay.setAdditionalNames(addnamedaysInput.getText().toString().trim());
            }

            // The boolean from updateNameDay drives both the listener call and the snackbar
            // colour.
            result = DBMS.getInstance(getActivity().getApplicationContext()).updateNameDay(nameDay);

            // notify parent fragment of a stored save
            if (result && mListener !=null) {
                mListener.onDataSaved(nameDay);
            }

        }

        // With no loaded row, result stays false and the error snackbar is shown.
        if (result) {
            SystemUtils.showSnackbar(getActivity(), App.getContext().getResources().getString(R.string.datasaved), R.color.colorAccent);
        } else {
            SystemUtils.showSnackbar(getActivity(), App.getContext().getResources().getString(R.string.error_saving_data), R.color.red);
        }

        // Reached after any save attempt, whether it succeeded or not.
        dismiss();
    }

    /**
     * Does nothing for a null row. Otherwise it replaces any open meanings dialog under its tag
     * and shows a new one on the back stack.
     */
    private void openNameDaysMeanings(NameDay nameDay) {
        if (nameDay!=null) {

            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();

            Fragment prev = getActivity().getFragmentManager().findFragmentByTag(NamedaysMeaningsDialog.TAG);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            NamedaysMeaningsDialog newFragment = new NamedaysMeaningsDialog();
            newFragment.setCancelable(true);

            Bundle args = new Bundle();
            // The whole NameDay is passed as a Serializable, not its row id.
            args.putSerializable(NamedaysMeaningsDialog.ARGS_NAME_DAY, nameDay);

            newFragment.setArguments(args);

            newFragment.show(ft, NamedaysMeaningsDialog.TAG);
        }
    }

    private void bindLayoutElements(View view) {
        btnSave = view.findViewById(R.id.fne_save_btn);
        btnCancel = view.findViewById(R.id.fne_cancel_btn);
        namedaysInput = view.findViewById(R.id.fne_nameday);
        addnamedaysInput = view.findViewById(R.id.fne_add_namedays);
        dateInfo = view.findViewById(R.id.fne_date);
        meaningsBtn = view.findViewById(R.id.fne_meanings);

        // The lambda reads the nameDay field at click time, so it sees the row loaded by loadData,
        // not the null present when the views are bound.
        meaningsBtn.setOnClickListener(v -> {
            openNameDaysMeanings(nameDay);
        });
    }
}
