/*
 * onCreateView reads the ContactDto from the arguments, fills the name and the date picker from
 * it, takes the name-day checkbox state from the database and wires the two buttons. saveData
 * checks the picked date, then writes the birthday through ContactsUtils and the name-day flag
 * through DBMS. It then notifies the listener, closes the dialog and reports the outcome in a
 * snackbar. The listener is optional, and the save is made whether or not one is set.
 */
package lv.welritor.jubilar.ui.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.model.ContactDto;
import lv.welritor.jubilar.ui.fragments.dialogs.CustomAlertDialog;
import lv.welritor.jubilar.ui.views.CButton;
import lv.welritor.jubilar.ui.views.DateFromToPickerView;
import lv.welritor.jubilar.utils.Constants;
import lv.welritor.jubilar.utils.ContactsUtils;
import lv.welritor.jubilar.utils.DateAndTimeUtils;
import lv.welritor.jubilar.utils.SystemUtils;
import lv.welritor.jubilar.utils.ValidationUtils;

/**
 * Dialog for changing the birthday and the name-day reminder flag of the contact passed in
 * ARGS_CONTACT_DATA. Saving writes the birthday to every raw contact of the contact, updates that
 * same ContactDto and hands it to the listener.
 */
public class BirthdayEditFragment extends DialogFragment {

    public static String TAG = "FRAGMENT_BIRTHDAY_EDIT";
    public static String ARGS_CONTACT_DATA = "CONTACT_DATA";
    AppCompatTextView name;
    DateFromToPickerView birthdayPicker;
    AppCompatCheckBox namedayCheckbox;
    CButton btnSave;
    CButton btnCancel;
    private ContactDto contact;
    private OnBirthdayEditListener mListener;

    public BirthdayEditFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE with theme 0 removes the dialog's title bar and keeps the default dialog
        // theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_birthday_edit, container, false);
        name = root.findViewById(R.id.fbe_name);
        birthdayPicker = root.findViewById(R.id.fbe_birthday);
        namedayCheckbox = root.findViewById(R.id.fbe_remind_checkbox);
        btnSave = root.findViewById(R.id.fbe_save_btn);
        btnCancel = root.findViewById(R.id.fbe_cancel_btn);

        // The arguments must hold a ContactDto under ARGS_CONTACT_DATA; getArguments() returns
        // null when none were set, and this line would then throw.
        contact = (ContactDto) getArguments().getSerializable(ARGS_CONTACT_DATA);
        name.setText(contact.getName());
        // A birthday that is null or not a real yyyy-MM-dd date parses to null, and that null is
        // passed to the picker as its starting value.
        birthdayPicker.setSingleDateFrom(Constants.PickerType.DATEFROM, DateAndTimeUtils.getCalendarDateFromString(contact.getBirthday()));
        // The checkbox starts from the reminder flag stored in the database for the contact id,
        // not from any field of the ContactDto.
        namedayCheckbox.setChecked(DBMS.getInstance(getActivity().getApplicationContext()).isNameDayReminderForContactActive(contact.getId()));

        btnCancel.setEventsListener(this::dismiss);
        btnSave.setEventsListener(this::saveData);
        return root;
    }

    public void setListener(OnBirthdayEditListener inListener) {
        mListener = inListener;
    }

    /**
     * An empty or future birthday is refused with an error alert and the dialog stays open.
     */
    private void saveData() {
        // An unset picker gives null rather than a string, and ValidationUtils then reports it. A
        // picked date is formatted back to yyyy-MM-dd, the same format getCalendarDateFromString
        // reads in onCreateView.
        String birthday = birthdayPicker.getDateFrom() == null ? null : DateAndTimeUtils.getDateStringFromCalendar(birthdayPicker.getDateFrom());
        String errorText = ValidationUtils.isBirthdayValid(birthday, getActivity().getBaseContext());
        // isBirthdayValid returns the error message to show, or null when the date is accepted.
        if (errorText != null) {
            new CustomAlertDialog().show(getActivity(), getResources().getString(R.string.error), errorText, Constants.AlertDialogType.ERROR,
                    new CustomAlertDialog.OnCustomDialogEventsListener() {
                        @Override
                        public void onAccept() {
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
            return;
        }

        // isSaved only chooses the text and colour of the snackbar. The name-day flag and the
        // ContactDto are updated even when the contact write fails.
        boolean isSaved = ContactsUtils.CreateOrUpdateContactBirthDay(getActivity().getContentResolver(), contact.getId(), birthday);
        DBMS.getInstance(getActivity().getApplicationContext()).setContactNameDayVisibilityFlag(contact.getId(), namedayCheckbox.isChecked());
        // contact is the object read from the arguments, so the listener receives that same object
        // with the new birthday.
        contact.setBirthday(birthday);
        if (mListener != null) {
            mListener.onDataSaved(contact);
        }
        dismiss();
        // The snackbar goes to the hosting activity, so it is shown on the screen left after the
        // dialog closes.
        SystemUtils.showSnackbar(getActivity(), App.getContext().getResources().getString(isSaved ? R.string.datasaved : R.string.cantsave), isSaved ? R.color.colorAccent : R.color.red);
    }

    public interface OnBirthdayEditListener {
        void onDataSaved(ContactDto contact);
    }
}
