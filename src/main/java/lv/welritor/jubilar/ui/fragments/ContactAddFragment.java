/*
 * Shows a dialog for adding a contact with a name, phone and birthday, and writes it to the device
 * contacts. Picking or clearing a date in the birthday picker updates birthdayString and redraws
 * the derived details (sign, moon phase, age) through refreshData. The save button runs saveData,
 * which validates the input, inserts the raw contact and stores the name-day flag kept by the
 * checkbox in the app database, then reports to the listener given through setListener. Without a
 * listener, a valid save still writes the data but the dialog stays open and no snackbar appears.
 */
package lv.welritor.jubilar.ui.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import java.util.Objects;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.model.BirthdayPartsDto;
import lv.welritor.jubilar.ui.fragments.dialogs.CustomAlertDialog;
import lv.welritor.jubilar.ui.views.CButton;
import lv.welritor.jubilar.ui.views.DateFromToPickerView;
import lv.welritor.jubilar.utils.Constants;
import lv.welritor.jubilar.utils.ContactsUtils;
import lv.welritor.jubilar.utils.DateAndTimeUtils;
import lv.welritor.jubilar.utils.SystemUtils;
import lv.welritor.jubilar.utils.ValidationUtils;

public class ContactAddFragment extends DialogFragment {

    public static String TAG = "FRAGMENT_CONTACT_ADD";
    AppCompatEditText name;
    AppCompatEditText phone;
    CButton btnSave;
    CButton btnCancel;
    AppCompatImageView moonBox;
    AppCompatCheckBox namedayCheckbox;
    AppCompatTextView signName;
    AppCompatImageView signImage;
    AppCompatTextView moonPhaseDescr;
    AppCompatTextView ageDescr;
    AppCompatTextView ageTurnsDescr;
    AppCompatImageView ageIcon;
    AppCompatTextView contactSource;
    LinearLayout birthdayAttrs;
    LinearLayout sourceLayout;
    LinearLayout contactAttr;
    DateFromToPickerView birthdayPicker;
    /**
     * Receives onContactsCreated after a successful insert. It may stay null, in which case
     * saveData gives no feedback and does not dismiss.
     */
    private OnContactAddListener mListener;
    /**
     * Mirrors the name-day checkbox through its change listener. It starts true, so the flag
     * stored on save is true unless the user unchecks the box.
     */
    private boolean isNameDayReminderActive = true;
    /**
     * Birthday text set by the picker listener and null once the date is cleared. refreshData and
     * the birthday validation read it, while saveData recomputes the stored date from the picker
     * itself.
     */
    private String birthdayString;

    public ContactAddFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound before any listener below is attached, since those calls use the bound
        // fields.
        View root = inflater.inflate(R.layout.fragment_contact_add, container, false);
        bindLayoutElements(root);
        changeDialogStyle();
        btnCancel.setEventsListener(this::dismiss);
        btnSave.setEventsListener(this::saveData);
        // Both rows start hidden, and refreshData shows the birthday details only once a non-empty
        // birthday is set.
        birthdayAttrs.setVisibility(View.GONE);
        sourceLayout.setVisibility(View.GONE);
        birthdayPicker.setListener(new DateFromToPickerView.OnDatePickerEventListener() {
            @Override
            public void onValueEntered() {
                birthdayString = DateAndTimeUtils.getDateStringFromCalendar(birthdayPicker.getDateFrom());
                refreshData();
            }

            @Override
            public void onValueCleared() {
                birthdayString = null;
                refreshData();
            }
        });
        return root;
    }

    /**
     * Makes the window background transparent and requests no title bar. It does nothing when the
     * fragment has no dialog or the dialog has no window.
     */
    private void changeDialogStyle() {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is requested off here as well as in changeDialogStyle, and a touch outside
        // the dialog closes it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after onStart, so this height replaces the WRAP_CONTENT height set there while the
        // width stays WRAP_CONTENT.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Get Height
        int height = displayMetrics.heightPixels;

        // Set height
        Window window = getDialog().getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        // The integer division happens before the multiply, so Math.round has nothing left to
        // round: a 1920-pixel display gives 640 * 2 = 1280, and a 1921-pixel one gives the same
        // 1280.
        params.height = Math.round((height / 3) * 2);
        window.setAttributes(params);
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

            int width = WindowManager.LayoutParams.WRAP_CONTENT;
            int height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Both sizes wrap the content, and onResume later overrides the height.
            Objects.requireNonNull(getDialog().getWindow()).setLayout(width, height);
            dialog.setCanceledOnTouchOutside(true);
        }
    }

    public void setListener(OnContactAddListener inListener) {
        mListener = inListener;
    }

    /**
     * Checks the name and birthday, then creates the raw contact and stores the name-day flag
     * under its contact id. The listener is notified and the dialog closed only on a save attempt
     * that passes validation.
     */
    private void saveData() {
        boolean isValid = true;

        // An empty name marks the field with the mandatory-field message, and a filled one clears
        // any earlier error.
        if (Objects.requireNonNull(this.name.getText()).toString().isEmpty()) {
            isValid = false;
            name.setError(getActivity().getApplicationContext().getResources().getString(R.string.mandatory_field));
        } else {
            name.setError(null);
        }

        String errorText;
        // A missing date fails validation and flags the picker, while a set date removes the flag.
        if (this.birthdayPicker.getDateFrom() == null) {
            isValid = false;
            this.birthdayPicker.setError(null);
        } else {
            this.birthdayPicker.removeError();
        }

        // A birthday rejected by ValidationUtils shows an error dialog and ends the save at once,
        // even when the name is also empty. Both dialog buttons only close it. A null
        // birthdayString is passed as it is.
        if ((errorText = ValidationUtils.isBirthdayValid(birthdayString, getActivity().getBaseContext())) != null) {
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

        if (isValid) {
            // The date is read again from the picker rather than from birthdayString. The phone
            // may be an empty string, and the second contact field is passed as null.
            String birthday = DateAndTimeUtils.getDateStringFromCalendar(birthdayPicker.getDateFrom());
            long result = ContactsUtils.createRawContact(getActivity().getContentResolver(),
                    (this.name.getText() != null) ? this.name.getText().toString() : "",
                    null,
                    (this.phone.getText() != null) ? this.phone.getText().toString() : "",
                    birthday);

            // The flag is read by contact id, so the raw contact id is mapped to its contact id.
            // A failed insert (result not positive) stores no flag.
            Cursor cursor = getActivity().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts.CONTACT_ID},
                    ContactsContract.RawContacts._ID + " = ?", new String[]{String.valueOf(result)}, null);
            long contactId = (cursor != null && cursor.moveToFirst()) ? cursor.getLong(0) : 0;
            if (cursor != null) {
                cursor.close();
            }
            if (result > 0) {
                DBMS.getInstance(getActivity().getApplicationContext()).setContactNameDayVisibilityFlag(contactId, isNameDayReminderActive);
            }
            // Success and failure both dismiss and show a snackbar, in the accent colour or in
            // red. Both happen only when a listener is set.
            if (mListener != null) {
                if (result > 0) {
                    mListener.onContactsCreated();
                    dismiss();
                    SystemUtils.showSnackbar(getActivity(), App.getContext().getResources().getString(R.string.datasaved), R.color.colorAccent);
                } else {
                    dismiss();
                    SystemUtils.showSnackbar(getActivity(), App.getContext().getResources().getString(R.string.cantsave), R.color.red);
                }
            }
        }
    }

    /**
     * An empty or null birthday hides the details block. Otherwise the sign and moon part and the
     * age part run separately, so an exception in the first, such as a non-numeric year in
     * Integer.valueOf, is printed and the age lines are still filled and shown.
     */
    private void refreshData() {

        if (birthdayString == null) {
            birthdayAttrs.setVisibility(View.GONE);
        } else if (birthdayString.equals("")) {
            birthdayAttrs.setVisibility(View.GONE);
        } else {
            try {
                BirthdayPartsDto birthdayPartsDto = new BirthdayPartsDto(birthdayString);

                int moonPhase = DateAndTimeUtils.moon_phase(Integer.valueOf(birthdayPartsDto.getYear()),
                        Integer.valueOf(birthdayPartsDto.getMonth()), Integer.valueOf(birthdayPartsDto.getDay()));

                // The lookup key is zd followed by the month and day text exactly as
                // BirthdayPartsDto returns them.
                String signCode = "zd" + birthdayPartsDto.getMonth() + birthdayPartsDto.getDay();
                String signString = SystemUtils.getStringResourceByName(signCode, getActivity().getBaseContext());
                // Both lookups are two-step: the zd entry gives the name of another resource,
                // which is then resolved for the title and the drawable. The year part comes from
                // the Chinese year code of the birth year.
                String signTitle = SystemUtils.getStringResourceByName(signString, getActivity().getBaseContext()) + " / " + SystemUtils.getStringResourceByName("year_" + SystemUtils.getStringResourceByName("year_chinise_code_" + birthdayPartsDto.getYear(), getActivity().getBaseContext()), getActivity().getBaseContext());
                signName.setText(signTitle);
                signImage.setImageResource(SystemUtils.getDrawableResourceByName(signString));
                // One moon phase number picks both the icon ic_moon_N and the text mn_N.
                moonBox.setImageResource(SystemUtils.getDrawableResourceByName("ic_moon_" + moonPhase));
                moonPhaseDescr.setText(SystemUtils.getStringResourceByName("mn_" + moonPhase, getActivity().getBaseContext()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            ageDescr.setText(
                    DateAndTimeUtils.getCurrentAgeAsString(birthdayString, getActivity().getBaseContext()));

            // This is the age reached at the next birthday. A current age of 29 gives 30 with the
            // plural label, and an age of 0 gives 1 with the singular label. The same number picks
            // the gift icon.
            int turns = DateAndTimeUtils.getCurrentAgeInYears(birthdayString) + 1;

            ageTurnsDescr.setText(String.valueOf(turns) + " " + ((turns == 1) ? getActivity().getBaseContext().getResources().getString(R.string.year) : getActivity().getBaseContext().getResources().getString(R.string.years)));
            ageIcon.setImageResource(DateAndTimeUtils.getGiftBox(turns));

            birthdayAttrs.setVisibility(View.VISIBLE);
        }
    }

    private void bindLayoutElements(View root) {

        name = root.findViewById(R.id.fca_name);
        phone = root.findViewById(R.id.fca_phone);

        btnSave = root.findViewById(R.id.fca_save_btn);
        btnCancel = root.findViewById(R.id.fca_cancel_btn);

        birthdayPicker = root.findViewById(R.id.fca_birthday);

        ageIcon = root.findViewById(R.id.ca_age_turns_icon);
        birthdayAttrs = root.findViewById(R.id.ca_birthday_attr);
        contactAttr = root.findViewById(R.id.ca_contact_attr);
        sourceLayout = root.findViewById(R.id.ca_source_layout);
        contactSource = root.findViewById(R.id.ca_contacts_source);
        namedayCheckbox = root.findViewById(R.id.ca_remind_checkbox);

        moonPhaseDescr = root.findViewById(R.id.ca_moon_phase_descr);
        ageDescr = root.findViewById(R.id.ca_age_descr);
        ageTurnsDescr = root.findViewById(R.id.ca_age_turns_descr);
        signName = root.findViewById(R.id.ca_sign_descr);
        signImage = root.findViewById(R.id.ca_sign_image);
        moonBox = root.findViewById(R.id.ca_moon_phase);

        // The checkbox only updates the field, and nothing is written until saveData runs.
        namedayCheckbox.setOnCheckedChangeListener((layout, isChecked) -> {
            isNameDayReminderActive = isChecked;
        });

    }

    /**
     * Implemented by the caller. saveData calls onContactsCreated after a contact row is inserted.
     */
    public interface OnContactAddListener {
        void onContactsCreated();

        void onError();
    }
}
