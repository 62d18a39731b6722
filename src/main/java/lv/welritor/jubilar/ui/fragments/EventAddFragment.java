/*
 * Shows a dialog for creating a dated event (an ImportantDate) with a name, description, date,
 * image, calendar flag and four switches, and stores it in the app database. onCreateView binds
 * the views, builds a default event dated today using the saved calendar preference, then copies
 * that event into the views. From then on, the switch listeners and the calendar choice write
 * changes straight into the same importantDate object. A picked image is held in memory and
 * written to a file only on save. saveData copies the name, description and date from the views,
 * inserts the event, tells the listener and closes the dialog.
 */
package lv.welritor.jubilar.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

import java.io.IOException;
import java.util.Objects;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.CalendarItem;
import lv.welritor.jubilar.model.CustomCalendarDate;
import lv.welritor.jubilar.model.ImportantDate;
import lv.welritor.jubilar.ui.views.CButton;
import lv.welritor.jubilar.ui.views.CustomAutoCompleteView;
import lv.welritor.jubilar.ui.views.DateFromToPickerView;
import lv.welritor.jubilar.utils.Configs;
import lv.welritor.jubilar.utils.Constants;
import lv.welritor.jubilar.utils.DateAndTimeUtils;
import lv.welritor.jubilar.utils.MediaUtils;
import lv.welritor.jubilar.utils.SystemUtils;

public class EventAddFragment extends DialogFragment {

    public static String TAG = "FRAGMENT_EVENT_EDIT";
    /**
     * Request code for the image chooser. onActivityResult ignores results that carry any other
     * code.
     */
    private final int RESULT_LOAD_IMAGE = 10001;
    CButton btnSave;
    CButton btnCancel;
    CustomAutoCompleteView eventName;
    AppCompatEditText descr;
    SwitchCompat flagFlownSwitch;
    SwitchCompat reminderSwitch;
    SwitchCompat isHolidaySwitch;
    SwitchCompat repeatSwitch;
    DateFromToPickerView eventDatePicker;
    AppCompatImageView deleteBtn;
    AppCompatImageView imageView;
    AppCompatImageView flagIcon;
    AppCompatImageView restoreImageBtn;
    AppCompatTextView dialogTitle;
    /**
     * Told after every save attempt that passes validation, whether or not the insert succeeded.
     */
    private OnEventCreateListener mListener;
    /**
     * Created by setInitData, then edited in place by the switches, the calendar choice and
     * saveData. It must exist before loadData runs and before any switch listener fires.
     */
    private ImportantDate importantDate = null;
    /**
     * A picked image that is not yet saved. While it is set, loadImage shows it in place of the
     * event's stored image.
     */
    private Bitmap newImageBitmap = null;

    public EventAddFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_event_edit, container, false);
        // The order matters: views are bound first, then the default event is built, then loadData
        // fills the views from it. Setting the switches in loadData fires their listeners, which
        // write the same values back into importantDate.
        bindLayoutElements(root);
        changeDialogStyle();
        setInitData();
        loadData();
        btnCancel.setEventsListener(this::dismiss);
        btnSave.setEventsListener(this::saveData);
        // The delete button has no use when adding, and the title is set to the add text.
        deleteBtn.setVisibility(View.INVISIBLE);
        dialogTitle.setText(getActivity().getApplicationContext().getResources().getString(R.string.title_addimportantdate));
        imageView.setClipToOutline(true);
        return root;
    }

    private void changeDialogStyle() {
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
    }

    private void setInitData() {
        CustomCalendarDate today = DateAndTimeUtils.getCurrentCalendarParts(null);
        String country = PrefManager.getInstance().getPreferenceByName(PrefManager.CALENDAR, "US");
        // The calendar code comes from the saved preference and falls back to US. setEventDate
        // then produces the event date string that loadData hands to the picker.
        this.importantDate = new ImportantDate(-1, today.getDayAsString(), today.getMonthAsString(), today.getYearAsString(), "", "", -1, null, false, country, null, null, -1, false, true, false);
        this.importantDate.setEventDate();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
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
            // The height is 90% of the display height, truncated: 2000 pixels give 1800, and 2001
            // pixels give 1800 as well.
            int height = (int) (this.getResources().getDisplayMetrics().heightPixels * 0.90);
            Objects.requireNonNull(getDialog().getWindow()).setLayout(width, height);
            dialog.setCanceledOnTouchOutside(true);
        }

    }

    public void setListener(OnEventCreateListener inListener) {
        mListener = inListener;
    }

    /**
     * Shows the bundled "noimage" bitmap, clears the custom image path to an empty string and drops
     * a picked image. When that bitmap can't be loaded, nothing changes.
     */
    private void loadDefaultImage() {
        Bitmap bitmap = MediaUtils.getScaledAndRoundedBitmap("noimage");
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            restoreImageBtn.setVisibility(View.GONE);
            importantDate.setCustomImage("");
            newImageBitmap = null;
        }
    }

    /**
     * The restore button starts hidden. It is shown when a picked image is displayed, or when a
     * stored custom image loads and the event's image name resolves to a drawable (resId not 0). A
     * custom image that cannot be loaded falls back to loadDefaultImage.
     */
    private void loadImage() {
        restoreImageBtn.setVisibility(View.GONE);
        if (this.newImageBitmap != null) {
            imageView.setImageBitmap(MediaUtils.getScaledAndRoundedBitmap(this.newImageBitmap));
            restoreImageBtn.setVisibility(View.VISIBLE);
        } else if (importantDate != null) {
            int resId = MediaUtils.getDrawableResource(importantDate.getImage());
            Bitmap bitmap = MediaUtils.getLocalImageBitmap(importantDate.getCustomImage(), true);

            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                if (resId != 0) {
                    restoreImageBtn.setVisibility(View.VISIBLE);
                } else {
                    restoreImageBtn.setVisibility(View.GONE);
                }
            } else {
                loadDefaultImage();
            }
        }
    }

    private void loadData() {
        if (importantDate == null) {
            dismiss();
        }
        eventName.setSearchText(importantDate.getName());
        descr.setText(importantDate.getDescr());

        loadImage();

        repeatSwitch.setChecked(importantDate.isRepeatedEveryYear());
        flagFlownSwitch.setChecked(importantDate.isFlagFlown());
        reminderSwitch.setChecked(importantDate.isReminderOn());
        isHolidaySwitch.setChecked(importantDate.isHoliday());

        flagIcon.setImageResource(importantDate.getCalendarIconDrawable());

        // The picker is set from the event date string built by setEventDate.
        eventDatePicker.setSingleDateFrom(Constants.PickerType.DATEFROM, DateAndTimeUtils.getCalendarDateFromString(importantDate.getEventDate()));
    }

    private void saveData() {

        boolean isValid = true;
        // A blank or whitespace-only name, or a missing date, flags the field and stops the save
        // with nothing written.
        if (eventName.getSelectedObject().getName().trim().equals("")) {
            isValid = false;
            eventName.setError(null);
        }

        if (this.eventDatePicker.getDateFrom() == null) {
            isValid = false;
            this.eventDatePicker.setError(null);
        }

        if (!isValid) {
            return;
        }

        // The picked image is saved under the app pictures folder, and the returned path replaces
        // the custom image. Without a new pick, the current path is kept, which is an empty string
        // after a restore.
        if (this.newImageBitmap != null) {
            String result = MediaUtils.saveBitmapImageLocally(this.newImageBitmap, this.importantDate.getName(), getActivity(), Configs.mAppDirectory, Configs.mAppPicturesDirectory);
            this.importantDate.setCustomImage(result);
        }

        CustomCalendarDate dateParts = DateAndTimeUtils.getDateParts(eventDatePicker.getDateFrom());

        importantDate.setFday(dateParts.getDayAsString());
        importantDate.setFmonth(dateParts.getMonthAsString());
        importantDate.setFyear(dateParts.getYearAsString());
        importantDate.setDescr(Objects.requireNonNull(descr.getText()).toString());
        importantDate.setName(eventName.getSelectedObject().getName());
        // These are called after the date parts are set, as in setInitData, where setEventDate
        // also follows the date values.
        importantDate.setEventDate();
        importantDate.setDaysToEvent();

        long result = DBMS.getInstance(getActivity().getApplicationContext()).createImportantDate(importantDate);

        // The listener hears of every validated save, even a failed insert. The snackbar tells
        // success (a result above 0) from failure, and the dialog closes either way.
        if (mListener != null) {
            mListener.onDataCreated();
        }

        if (result > 0) {
            SystemUtils.showSnackbar(getActivity(), getActivity().getBaseContext().getResources().getString(R.string.system_data_created_successfully), R.color.colorAccent);
        } else {
            SystemUtils.showSnackbar(getActivity(), getActivity().getBaseContext().getResources().getString(R.string.error_saving_data), R.color.red);
        }
        dismiss();
    }

    /**
     * Opens a chooser for ACTION_PICK on images, adding a crop extra above API level 21. The
     * chosen image comes back through onActivityResult.
     */
    public void pickImage() {
        Intent photoPickerIntent = new Intent();
        photoPickerIntent.setType("image/*");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            photoPickerIntent.putExtra("crop", "true");
        }
        photoPickerIntent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(photoPickerIntent, getActivity().getBaseContext().getResources().getString(R.string.select_picture)),
                RESULT_LOAD_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == RESULT_LOAD_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                // Only an OK result with a data URI is used. A failed bitmap read is printed and
                // leaves the current image unchanged.
                if (data != null && data.getData() != null) {
                    Uri filePath = data.getData();
                    Bitmap bitmap = null;
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), filePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (bitmap != null) {
                        this.newImageBitmap = bitmap;
                        restoreImageBtn.setVisibility(View.VISIBLE);
                        loadImage();
                    }
                }
            }
        }
    }

    public void showCalendarSelectionDialog() {
        // Any fragment tagged dialog is removed in the same transaction. The transaction is added
        // to the back stack, so Back closes the calendar dialog.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);

        CalendarSelectionFragment dialogFragment = new CalendarSelectionFragment();

        dialogFragment.setListener((CalendarItem calendar) -> {
            // The flag drawable name is flag_ plus the trimmed, lower-cased code, so US gives
            // flag_us. The code itself is stored untrimmed.
            int resId = MediaUtils.getDrawableResource("flag_" + calendar.getCode().trim().toLowerCase());
            flagIcon.setImageResource(resId);
            importantDate.setCalendar(calendar.getCode());
        });
        dialogFragment.setCancelable(true);
        dialogFragment.show(transaction, CalendarSelectionFragment.TAG);
    }

    private void bindLayoutElements(View root) {
        btnSave = root.findViewById(R.id.fee_save_btn);
        btnCancel = root.findViewById(R.id.fee_cancel_btn);
        eventDatePicker = root.findViewById(R.id.fee_date);
        eventName = root.findViewById(R.id.fee_name);
        imageView = root.findViewById(R.id.fee_photo);
        restoreImageBtn = root.findViewById(R.id.fee_restore_image_button);
        descr = root.findViewById(R.id.fee_descr);
        flagFlownSwitch = root.findViewById(R.id.fee_switch_flag_flown);
        isHolidaySwitch = root.findViewById(R.id.fee_switch_holiday);
        reminderSwitch = root.findViewById(R.id.fee_switch_remidner);
        repeatSwitch = root.findViewById(R.id.fee_switch_repeat);
        flagIcon = root.findViewById(R.id.fee_flagicon);
        deleteBtn = root.findViewById(R.id.fee_delete);
        dialogTitle = root.findViewById(R.id.fee_title);

        // Each switch writes straight into importantDate. Tapping the image starts the picker, the
        // restore button returns to the default image, and the flag icon opens the calendar
        // choice.
        repeatSwitch.setOnCheckedChangeListener((view, isChecked) -> importantDate.setRepeatedEveryYear(isChecked));
        flagFlownSwitch.setOnCheckedChangeListener((view, isChecked) -> importantDate.setFlagFlown(isChecked));
        reminderSwitch.setOnCheckedChangeListener((view, isChecked) -> importantDate.setReminderOn(isChecked));
        isHolidaySwitch.setOnCheckedChangeListener((view, isChecked) -> importantDate.setHoliday(isChecked));
        imageView.setOnClickListener((view) -> pickImage());
        restoreImageBtn.setOnClickListener((view) -> {
            loadDefaultImage();
        });

        flagIcon.setOnClickListener((view) -> showCalendarSelectionDialog());
    }

    /**
     * Implemented by the caller, which is told after each validated save attempt.
     */
    public interface OnEventCreateListener {
        void onDataCreated();
    }
}
