/*
 * Shows one year field with Search, Clear and Cancel buttons. onCreateView seeds the field from
 * the FilterDto in the arguments, when there is one. Every button reports to the listener and then
 * dismisses the dialog. Search sends a new FilterDto that holds only the selected year, in its
 * fourth constructor slot, with all other slots null. Clear and Cancel carry no data, so the
 * listener decides whether to reset or keep its own filters.
 */
package lv.welritor.jubilar.ui.fragments.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.model.FilterDto;
import lv.welritor.jubilar.ui.views.CButton;
import lv.welritor.jubilar.ui.views.CustomAutoCompleteView;

/**
 * Filters of the events list: the year whose events the month tabs show. The year is picked from
 * the years of the stored events (the field takes no typing), so its code is always a number.
 */
public class FiltersDialogEvents extends DialogFragment {

    public static String TAG = "FRAGMENT_FILTERS_DIALOG_EVENTS";
    /**
     * Key under which the caller may pass the current FilterDto; the dialog also opens with no
     * arguments at all.
     */
    public static String ARGS_FILTERS = "ARGS_FILTERS";

    CustomAutoCompleteView yearField;
    CButton searchBtn;
    CButton clearBtn;
    CButton cancelBtn;
    private OnFilterDialogEventListener mListener;

    public interface OnFilterDialogEventListener {
        void onSearchClicked(FilterDto filters);

        void onCancelClicked();

        void onFiltersCleared();
    }

    public void setListener(OnFilterDialogEventListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before the dialog's content is added, so the title bar
        // is removed here.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filters_dialog_events, container, false);
        yearField = view.findViewById(R.id.fdfe_year);
        searchBtn = view.findViewById(R.id.fdfe_search_btn);
        clearBtn = view.findViewById(R.id.fdfe_clear_btn);
        cancelBtn = view.findViewById(R.id.fdfe_cancel_btn);

        // With no arguments, or no FilterDto under the key, the year field keeps its initial empty
        // state.
        FilterDto filters = getArguments() == null ? null : (FilterDto) getArguments().getSerializable(ARGS_FILTERS);
        if (filters != null) {
            yearField.initSelectedObject(filters.getYear());
        }

        searchBtn.setEventsListener(() -> {
            // Every listener call is null-checked, so each button still closes the dialog when no
            // listener was set.
            if (mListener != null) {
                mListener.onSearchClicked(new FilterDto(null, null, null, yearField.getSelectedObject(), null));
            }
            dismiss();
        });
        clearBtn.setEventsListener(() -> {
            if (mListener != null) {
                mListener.onFiltersCleared();
            }
            dismiss();
        });
        cancelBtn.setEventsListener(() -> {
            if (mListener != null) {
                mListener.onCancelClicked();
            }
            dismiss();
        });
        return view;
    }
}
