package lv.welritor.jubilar.ui.fragments.dialogs;

import lv.welritor.jubilar.R;

/**
 * Non-titled progress dialog in the primary colour, shown while a background task runs.
 */
public class LoadingDialogPrimary extends LoadingDialog {

    public LoadingDialogPrimary() {
        // Required empty public constructor
    }

    @Override
    protected int getLayout() {
        return R.layout.loading_dialog_primary;
    }
}
