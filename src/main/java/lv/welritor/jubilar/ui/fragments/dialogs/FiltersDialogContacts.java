package lv.welritor.jubilar.ui.fragments.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.model.FilterDto;
import lv.welritor.jubilar.ui.views.CButton;
import lv.welritor.jubilar.ui.views.CustomAutoCompleteView;

/**
 * Dialog for choosing the contacts source. The filters passed in ARGS_FILTERS, when there are
 * any, preselect the source. Search always hands the listener a FilterDto whose source is never
 * null ("all contacts" has an empty code). In preferences mode the clear button is hidden, because
 * the settings screen stores the chosen source and has nothing to clear.
 */
public class FiltersDialogContacts extends DialogFragment {

    public static String TAG = "FRAGMENT_FILTERS_CONTACTS";
    public static String ARGS_FILTERS = "FILTERS";
    CustomAutoCompleteView contactsSource;
    CButton btnSearch;
    CButton btnCancel;
    CButton btnClear;
    private OnFilterDialogEventListener mListener;
    private boolean isPreferencesMode = false;

    public FiltersDialogContacts() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_filters_dialog_contacts, container, false);
        contactsSource = root.findViewById(R.id.fdc_contacts_source);
        btnSearch = root.findViewById(R.id.fdc_search_btn);
        btnCancel = root.findViewById(R.id.fdc_cancel_btn);
        btnClear = root.findViewById(R.id.fdc_clear_btn);

        // Arguments must be set before the dialog is shown. The bundle may hold null, which leaves
        // the field empty.
        FilterDto filters = (FilterDto) getArguments().getSerializable(ARGS_FILTERS);
        if (filters != null) {
            contactsSource.initSelectedObject(filters.getContactsSource());
        }
        // Read only here, so setPreferencesMode must be called before the view is created.
        if (isPreferencesMode) {
            btnClear.setVisibility(View.GONE);
        }

        btnSearch.setEventsListener(() -> {
            // The source goes in the second FilterDto slot and every other filter is null, so a
            // search here carries no other filter.
            mListener.onSearchClicked(new FilterDto(null, contactsSource.getSelectedObject(), null, null, null));
            dismiss();
        });
        btnCancel.setEventsListener(() -> {
            mListener.onCancelClicked();
            dismiss();
        });
        btnClear.setEventsListener(() -> {
            mListener.onFiltersCleared();
            dismiss();
        });
        return root;
    }

    public void setListener(OnFilterDialogEventListener listener) {
        mListener = listener;
    }

    /**
     * Call before showing the dialog; calling it later does not hide the clear button.
     */
    public void setPreferencesMode() {
        isPreferencesMode = true;
    }

    public interface OnFilterDialogEventListener {
        void onSearchClicked(FilterDto filters);

        void onCancelClicked();

        void onFiltersCleared();
    }
}
