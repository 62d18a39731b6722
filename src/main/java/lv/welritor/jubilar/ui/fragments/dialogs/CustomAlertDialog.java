/*
 * Shows a modal alert from the custom_dialog layout, styled by an AlertDialogType, and reports the
 * user's choice through OnCustomDialogEventsListener. Each call to show builds a new Dialog and
 * fills in the title and text. A switch then sets the icons, backgrounds, button visibility and
 * button labels for the type, and the two buttons are wired before the dialog appears. Each button
 * closes the dialog first and only then calls back.
 */
package lv.welritor.jubilar.ui.fragments.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import java.util.Objects;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.ui.views.CButton;
import lv.welritor.jubilar.utils.Constants;

public class CustomAlertDialog {

    /**
     * Replaced on every show call, so if one instance shows several dialogs, all of them report to
     * the callback passed last. It may be null, which both button handlers check.
     */
    private OnCustomDialogEventsListener mListener;

    /**
     * onAccept comes from the save button and onCancel from the cancel button.
     */
    public interface OnCustomDialogEventsListener {
        void onAccept();
        void onCancel();
    }

    public void show(Activity activity, String title, String text, Constants.AlertDialogType alertDialogType, OnCustomDialogEventsListener callback) {
        mListener = callback;
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the back key does not close it and the buttons are the way out; each
        // button calls back.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_dialog);
        // A transparent window background leaves only the layout's own drawables visible.
        // requireNonNull throws NullPointerException if the dialog has no window.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        AppCompatTextView txtTitle = dialog.findViewById(R.id.cd_title);
        AppCompatTextView txtText = dialog.findViewById(R.id.cd_text);
        AppCompatImageView errorImage = dialog.findViewById(R.id.cd_error_icon);
        AppCompatImageView messageIcon = dialog.findViewById(R.id.cd_message_icon);
        LinearLayout titleBackground = dialog.findViewById(R.id.cd_title_background);
        LinearLayout mainLayout = dialog.findViewById(R.id.cd_main_layout);
        CButton cancelBtn = dialog.findViewById(R.id.cd_cancel_btn);
        CButton saveBtn = dialog.findViewById(R.id.cd_save_btn);

        txtTitle.setText(title);
        txtText.setText(text);

        // Every case sets both icons and both backgrounds. Button settings a case does not touch
        // keep the layout's state; MESSAGE, for example, changes no button. A type with no case of
        // its own falls to default, which shows the error icon on the default backgrounds.
        switch(alertDialogType) {
            case MESSAGE:
                errorImage.setVisibility(View.GONE);
                messageIcon.setVisibility(View.GONE);
                titleBackground.setBackground(ContextCompat.getDrawable(App.getContext(), R.drawable.bg_custom_dialog_title_default));
                mainLayout.setBackground(ContextCompat.getDrawable(App.getContext(), R.drawable.bg_custom_dialog_layout_default));
                break;
            // Error background on the body, and the save button made visible with the WARNING
            // style, so the user has both cancel and accept.
            case DELETE_CONFIRM:
                errorImage.setVisibility(View.GONE);
                messageIcon.setVisibility(View.GONE);
                titleBackground.setBackground(ContextCompat.getDrawable(App.getContext(), R.drawable.bg_custom_dialog_title_default));
                mainLayout.setBackground(ContextCompat.getDrawable(App.getContext(), R.drawable.bg_custom_dialog_layout_error));
                saveBtn.changeBackground(Constants.CButtonType.WARNING);
                saveBtn.setVisibility(View.VISIBLE);
                break;
            // Shows the error icon and hides cancel, leaving the save button as the layout sets
            // it.
            case ERROR:
                messageIcon.setVisibility(View.GONE);
                errorImage.setVisibility(View.VISIBLE);
                titleBackground.setBackground(ContextCompat.getDrawable(App.getContext(), R.drawable.bg_custom_dialog_title_default));
                mainLayout.setBackground(ContextCompat.getDrawable(App.getContext(), R.drawable.bg_custom_dialog_layout_error));
                cancelBtn.setVisibility(View.GONE);
                break;
            // Single-button notice: save is hidden and cancel reads ok, so closing it calls
            // onCancel.
            case INFO:
                errorImage.setVisibility(View.GONE);
                messageIcon.setVisibility(View.GONE);
                titleBackground.setBackground(ContextCompat.getDrawable(App.getContext(), R.drawable.bg_custom_dialog_title_default));
                mainLayout.setBackground(ContextCompat.getDrawable(App.getContext(), R.drawable.bg_custom_dialog_layout_default));
                saveBtn.setVisibility(View.GONE);
                cancelBtn.setButtonText(App.getContext().getResources().getString(R.string.ok));
                break;
            // Both buttons are shown: cancel reads ok and save reads openfile, and choosing save
            // calls onAccept.
            case EXPORTREPORT:
                errorImage.setVisibility(View.GONE);
                messageIcon.setVisibility(View.GONE);
                titleBackground.setBackground(ContextCompat.getDrawable(App.getContext(), R.drawable.bg_custom_dialog_title_default));
                mainLayout.setBackground(ContextCompat.getDrawable(App.getContext(), R.drawable.bg_custom_dialog_layout_default));
                saveBtn.setVisibility(View.VISIBLE);
                cancelBtn.setButtonText(App.getContext().getResources().getString(R.string.ok));
                saveBtn.setButtonText(App.getContext().getResources().getString(R.string.openfile));
                break;

            default:
                errorImage.setVisibility(View.VISIBLE);
                messageIcon.setVisibility(View.GONE);
                titleBackground.setBackground(ContextCompat.getDrawable(App.getContext(), R.drawable.bg_custom_dialog_title_default));
                mainLayout.setBackground(ContextCompat.getDrawable(App.getContext(), R.drawable.bg_custom_dialog_layout_default));
        }

        cancelBtn.setEventsListener(new CButton.OnCButtonEventsListener() {
            @Override
            public void onButtonClicked() {
                // Dismisses first, then notifies; with a null listener the button only closes the
                // dialog.
                dialog.dismiss();
                if (mListener != null) {
                    mListener.onCancel();
                }
            }
        });

        saveBtn.setEventsListener(new CButton.OnCButtonEventsListener() {
            @Override
            public void onButtonClicked() {
                // cancel() also dismisses the dialog, so onAccept arrives after it is closing,
                // just as onCancel does.
                dialog.cancel();
                if (mListener != null) {
                    mListener.onAccept();
                }
            }
        });

        dialog.show();
    }
}
