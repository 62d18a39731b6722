/*
 * Shows an editing dialog for one important date. onCreateView binds the views, copies the date
 * passed in the arguments (or loadData fetches it by id from DBMS), fills the form and wires the
 * save and cancel buttons. Edits go into the dialog's own copy through the switch listeners, the
 * calendar picker and the image picker. saveData validates the form, stores a picked image as a
 * local file, updates the database and reports to the OnEventEditListener given through
 * setListener. Delete asks for confirmation, removes the record by id and calls onRecordDeleted.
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

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;

import java.io.IOException;
import java.util.Objects;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.model.CustomCalendarDate;
import lv.welritor.jubilar.model.ImportantDate;
import lv.welritor.jubilar.ui.fragments.dialogs.CustomAlertDialog;
import lv.welritor.jubilar.ui.views.CButton;
import lv.welritor.jubilar.ui.views.CustomAutoCompleteView;
import lv.welritor.jubilar.ui.views.DateFromToPickerView;
import lv.welritor.jubilar.utils.Configs;
import lv.welritor.jubilar.utils.Constants;
import lv.welritor.jubilar.utils.DateAndTimeUtils;
import lv.welritor.jubilar.utils.MediaUtils;
import lv.welritor.jubilar.utils.SystemUtils;

public class EventEditFragment extends DialogFragment {

    AppCompatImageView imageView;
    CButton btnSave, btnCancel;
    DateFromToPickerView eventDatePicker;
    CustomAutoCompleteView eventName;
    AppCompatEditText descr;
    SwitchCompat flagFlownSwitch, isHolidaySwitch;
    SwitchCompat reminderSwitch, repeatSwitch;
    AppCompatImageView flagIcon, btnDelete;
    AppCompatImageView restoreImageBtn;

    /**
     * Request code passed to startActivityForResult in pickImage; onActivityResult acts only on
     * results that carry it.
     */
    private final int RESULT_LOAD_IMAGE = 10001;

    public static String TAG = "FRAGMENT_EVENT_EDIT";
    public static String ARGS_EVENT_DATA = "EVENT_DATE";
    public static String ARGS_EVENT_ID = "EVENT_ID";

    private OnEventEditListener mListener;
    /**
     * The dialog's working copy; it is null until onCreateView copies the argument or loadData
     * fetches by eventId, and every switch, picker and button listener reads or writes it.
     */
    private ImportantDate importantDate = null;
    /**
     * A gallery image picked but not yet saved; loadImage shows it before any stored image,
     * saveData writes it to a file, and loadDefaultImage discards it.
     */
    private Bitmap newImageBitmap = null;

    //For forcing reload
    private String initEventDate = null;
    private String initCalendar = null;

    /**
     * Read from ARGS_EVENT_ID; loadData uses it only when no date object arrived.
     */
    private long eventId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_event_edit, container, false);
        // Must run before loadData and the button wiring, which use the bound fields; it also
        // attaches the switch listeners, so the setChecked calls in loadData pass through them.
        bindLayoutElements(rootView);

        Bundle extras = getArguments();

        changeDialogStyle();

        if (extras != null) {
            // A copy of the caller's object, so edits reach the caller only through a save.
            ImportantDate passed = (ImportantDate) getArguments().getSerializable(ARGS_EVENT_DATA);
            importantDate = passed == null ? null : new ImportantDate(passed.getId(), passed.getFday(), passed.getFmonth(), passed.getFyear(), passed.getName(), passed.getDescr(), passed.getStep(),
                    passed.getEventDate(), passed.isFlagFlown(), passed.getCalendar(), passed.getImage(), passed.getCustomImage(), passed.getImageRes(), passed.isRepeatedEveryYear(), passed.isReminderOn(), passed.isHoliday());
            // A bundle without ARGS_EVENT_ID yields 0; the id is needed only when no object is
            // passed.
            eventId = getArguments().getLong(ARGS_EVENT_ID);
        } else {
            dismiss();
        }

        loadData();

        // Cancel only closes the dialog, without a database write or a listener call.
        btnCancel.setEventsListener(this::dismiss);
        btnSave.setEventsListener(this::saveData);

        return rootView;
    }

    /**
     * Makes the window background transparent and drops the title bar, but only when the dialog
     * and its window exist; for a plain fragment it does nothing.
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
        // The title bar is removed as the dialog is built, and a tap outside the dialog cancels
        // it.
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
            int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Height is 90% of the display height, cut to whole pixels: a 2000-pixel display gives
            // 1800. The width follows the content.
            int height = (int) ((getResources().getDisplayMetrics().heightPixels) * 0.9);
            Objects.requireNonNull(getDialog().getWindow()).setLayout(width, height);
            dialog.setCanceledOnTouchOutside(true);
        }
    }

    /**
     * Callback to the opener: onDataSaved follows a successful database update and carries the
     * saved copy and a reload flag; onRecordDeleted follows a confirmed delete.
     */
    public interface OnEventEditListener {
        void onDataSaved(ImportantDate importantDate, boolean forceFullReload);

        void onRecordDeleted();
    }

    /**
     * With no listener set, saves and deletes still reach the database, but nobody is told.
     */
    public void setListener(OnEventEditListener listener) {
        mListener = listener;
    }

    /**
     * Shows the built-in image named by getImage(), or "noimage" when there is none, and clears
     * the custom image name and any picked image so the reset is stored on save. When the bitmap
     * cannot be built, nothing changes.
     */
    private void loadDefaultImage() {
        if (importantDate.getImage() != null) {
            Bitmap defaultImage = MediaUtils.getScaledAndRoundedBitmap(importantDate.getImage());
            if (defaultImage != null) {
                imageView.setImageBitmap(defaultImage);
                restoreImageBtn.setVisibility(View.GONE);
                // Clears the stored custom file name and drops a picked image that has not been
                // saved yet, so neither is written on save.
                importantDate.setCustomImage("");
                newImageBitmap = null;
            }
        } else {
            Bitmap defaultImage = MediaUtils.getScaledAndRoundedBitmap("noimage");
            if (defaultImage != null) {
                imageView.setImageBitmap(defaultImage);
                restoreImageBtn.setVisibility(View.GONE);
                importantDate.setCustomImage("");
                newImageBitmap = null;
            }
        }
    }

    /**
     * Chooses the image in this order: an unsaved picked bitmap, then the stored custom image
     * file, then the built-in default via loadDefaultImage. The restore button shows for a picked
     * image, or for a custom file when getImage() maps to a nonzero drawable id to fall back to.
     */
    private void loadImage() {

        restoreImageBtn.setVisibility(View.GONE);

        if (newImageBitmap != null) {
            imageView.setImageBitmap(MediaUtils.getScaledAndRoundedBitmap(newImageBitmap));
            restoreImageBtn.setVisibility(View.VISIBLE);
            return;
        }

        if (importantDate != null) {
            int drawable = MediaUtils.getDrawableResource(importantDate.getImage());
            // A null result, meaning no custom image could be loaded, sends control to
            // loadDefaultImage.
            Bitmap customImage = MediaUtils.getLocalImageBitmap(importantDate.getCustomImage(), true);
            if (customImage != null) {
                imageView.setImageBitmap(customImage);

                if (drawable != 0) {
                    restoreImageBtn.setVisibility(View.VISIBLE);
                } else {
                    restoreImageBtn.setVisibility(View.GONE);
                }
            } else {
                loadDefaultImage();
            }
        }
    }

    /**
     * Fills the form from importantDate. It records the event date and calendar as first shown,
     * which getForceReloadListFlag compares against on save.
     */
    private void loadData() {
        // The list passes the date object, which onCreateView copies; the database is used only
        // when no object was passed.
        if(importantDate == null) {
            importantDate = DBMS.getInstance(this.getActivity().getApplicationContext()).fetchImportantDate(eventId);
        }

        // The dialog has no view yet, so a missing date closes it as a plain fragment.
        if(importantDate == null){
            setShowsDialog(false);
            dismiss();
            return;
        }

        eventName.setSearchText(importantDate.getName());
        initEventDate = importantDate.getEventDate();
        initCalendar = importantDate.getCalendar();

        descr.setText(importantDate.getDescr());

        //Setting image
        loadImage();

        // Each setChecked also fires the listener attached in bindLayoutElements, which writes the
        // same value back into importantDate.
        repeatSwitch.setChecked(importantDate.isRepeatedEveryYear());
        flagFlownSwitch.setChecked(importantDate.isFlagFlown());
        reminderSwitch.setChecked(importantDate.isReminderOn());
        isHolidaySwitch.setChecked(importantDate.isHoliday());
        // The flag icon comes from the date's calendar; showCalendarSelectionDialog replaces it
        // when another calendar is chosen.
        flagIcon.setImageResource(importantDate.getCalendarIconDrawable());

        // The stored event date string is parsed into the picker's single from-date, which
        // saveData reads back through getDateFrom.
        eventDatePicker.setSingleDateFrom(Constants.PickerType.DATEFROM, DateAndTimeUtils.getCalendarDateFromString(importantDate.getEventDate()));

        //To remove keyboard afte dismisalogfragment
        imageView.requestFocus();

        // Clips the image's drawing to the view's outline.
        imageView.setClipToOutline(true);

    }

    /**
     * Copies the form into importantDate, stores it and notifies. A blank name (for example "  ",
     * which trims to "") or a missing date returns early and leaves the dialog open. After an
     * update attempt, the dialog closes on both outcomes, with a snackbar saying which one.
     */
    private void saveData() {

        if(eventName.getSelectedObject().getName().trim().equals("")) {
            eventName.setError(null);
            return;
        }

        if(eventDatePicker.getDateFrom() == null) {
            return;
        }

        //If a new image was picked, save it locally
        if (newImageBitmap != null) {
            // The file is written under the app's pictures directory and named from the date's
            // name as it stood before setName below; the returned file name becomes the custom
            // image.
            String customImageFileName = MediaUtils.saveBitmapImageLocally(newImageBitmap, importantDate.getName(), getActivity(),
                    Configs.mAppDirectory, Configs.mAppPicturesDirectory);
            importantDate.setCustomImage(customImageFileName);
        }

        // Splits the picked date into day, month and year strings, which are stored separately.
        CustomCalendarDate dateParts = DateAndTimeUtils.getDateParts(eventDatePicker.getDateFrom());

        importantDate.setFday(dateParts.getDayAsString());
        importantDate.setFmonth(dateParts.getMonthAsString());
        importantDate.setFyear(dateParts.getYearAsString());

        importantDate.setDescr(Objects.requireNonNull(descr.getText()).toString());
        importantDate.setName(eventName.getSelectedObject().getName());

        // Both take no arguments and are called once the day, month and year fields hold the
        // picked date.
        importantDate.setEventDate();
        importantDate.setDaysToEvent();

        // Returns whether the database update succeeded, which decides the listener call and the
        // snackbar.
        boolean isSaved = DBMS.getInstance(this.getActivity().getApplicationContext()).updateImportantDate(importantDate);

        // The listener is told only about a stored save.
        if(isSaved && mListener != null) mListener.onDataSaved(importantDate, getForceReloadListFlag());

        if(isSaved) {
            SystemUtils.showSnackbar(this.getActivity(), this.getActivity().getBaseContext().getResources().getString(R.string.datasaved), R.color.colorAccent);
        } else {
            SystemUtils.showSnackbar(this.getActivity(), this.getActivity().getBaseContext().getResources().getString(R.string.error_saving_data), R.color.red);
        }

        // On a failed save the edits stay only in this copy, which goes away with the dialog.
        dismiss();
    }

    //To force reload of data in listfragment
    private boolean getForceReloadListFlag() {
        // Compares the calendar codes ignoring case, so "us" and "US" match, then compares the
        // event date strings. All three returns give true, so onDataSaved always receives a forced
        // reload.
        if(!initCalendar.toUpperCase().equals(importantDate.getCalendar().toUpperCase())){
            return true;
        } else if (!initEventDate.equals(importantDate.getEventDate())) {
            return true;
        }

        return true;
    }

    //PICK NEW IMAGE FROM GALLERY
    public void pickImage() {
        // Asks for an image through a chooser with ACTION_PICK. The crop extra is added only above
        // API level 21. The result comes back to onActivityResult under RESULT_LOAD_IMAGE.
        Intent intent = new Intent();
        intent.setType("image/*");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            intent.putExtra("crop", "true");
        }
        intent.setAction(Intent.ACTION_PICK);
        startActivityForResult(Intent.createChooser(intent, this.getActivity().getBaseContext().getResources().getString(R.string.select_picture)), RESULT_LOAD_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //When IMAGESELECTED - IN-PickImage
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK && null != data && null != data.getData()) {
            // Reached only for this fragment's request code, an OK result and a non-null content
            // URI; cancelled or empty picks change nothing.
            Uri selectedImage = data.getData();

            Bitmap loadedBitmap = null;
            try {
                // Loads the full bitmap through the content resolver, then scales and rounds it.
                // An IOException leaves loadedBitmap null, so the shown image stays as it was.
                loadedBitmap = MediaStore.Images.Media.getBitmap(this.getActivity().getContentResolver(), selectedImage);
                loadedBitmap = MediaUtils.getScaledAndRoundedBitmap(loadedBitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (loadedBitmap != null) {
                // Kept until save; loadImage shows it, and the restore button lets the user drop
                // it.
                newImageBitmap = loadedBitmap;
                restoreImageBtn.setVisibility(View.VISIBLE);
                loadImage();
            }
        }
    }

    //select country dialog
    public void showCalendarSelectionDialog() {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog
        CalendarSelectionFragment newFragment = new CalendarSelectionFragment();
        newFragment.setListener(calendar -> {
            // The drawable name is built from the code after trimming and lowercasing: a code " US
            // " gives "flag_us".
            int drawable = MediaUtils.getDrawableResource("flag_" + calendar.getCode().trim().toLowerCase());
            flagIcon.setImageResource(drawable);
            // The code is stored untrimmed; getForceReloadListFlag compares it with the initial
            // calendar, ignoring case.
            importantDate.setCalendar(calendar.getCode());
        });
        newFragment.setCancelable(true);
        newFragment.show(ft, CalendarSelectionFragment.TAG);
    }

    //bind UI elements to UI
    private void bindLayoutElements(View v) {

        // Looks up the views and attaches the listeners. This runs before importantDate is set,
        // which works because the listeners read it only when they fire.
        this.btnSave = v.findViewById(R.id.fee_save_btn);
        this.btnCancel = v.findViewById(R.id.fee_cancel_btn);
        this.eventDatePicker = v.findViewById(R.id.fee_date);
        this.eventName = v.findViewById(R.id.fee_name);
        this.imageView = v.findViewById(R.id.fee_photo);
        this.restoreImageBtn = v.findViewById(R.id.fee_restore_image_button);
        this.descr = v.findViewById(R.id.fee_descr);
        this.flagFlownSwitch = v.findViewById(R.id.fee_switch_flag_flown);
        this.isHolidaySwitch = v.findViewById(R.id.fee_switch_holiday);
        this.reminderSwitch = v.findViewById(R.id.fee_switch_remidner);
        this.repeatSwitch = v.findViewById(R.id.fee_switch_repeat);
        this.flagIcon = v.findViewById(R.id.fee_flagicon);
        this.btnDelete = v.findViewById(R.id.fee_delete);

        flagIcon.setOnClickListener(ev -> showCalendarSelectionDialog());
        imageView.setOnClickListener(ev -> pickImage());
        // Restore shows the built-in image and discards both the picked bitmap and the custom file
        // name.
        restoreImageBtn.setOnClickListener(ev -> loadDefaultImage());

        //Delete item after confirmation
        btnDelete.setOnClickListener(view -> {
            CustomAlertDialog alert = new CustomAlertDialog();
            alert.show(getActivity(), getResources().getString(R.string.deleteconfirmtitle), getResources().getString(R.string.questiondelete), Constants.AlertDialogType.DELETE_CONFIRM, new CustomAlertDialog.OnCustomDialogEventsListener() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onAccept() {

                    // Deletes by the copy's id at once, without going through saveData.
                    DBMS.getInstance(getActivity().getApplicationContext()).deleteImportantDate(importantDate.getId());

                    dismiss();

                    //If full data reload and close activity needed
                    if(mListener != null) {
                        // Lets the opener reload its list after the row is gone.
                        mListener.onRecordDeleted();
                        dismiss();
                    }

                }
            });
        });

        // The switch listeners write to importantDate, the dialog's own copy, so a cancelled
        // dialog leaves the caller's object as it was.
        isHolidaySwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> importantDate.setHoliday(isChecked));
        reminderSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> importantDate.setReminderOn(isChecked));
        flagFlownSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> importantDate.setFlagFlown(isChecked));
        repeatSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> importantDate.setRepeatedEveryYear(isChecked));

    }

}
