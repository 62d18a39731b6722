/*
 * Shows an untitled dialog with a transparent window background, so that only the inflated layout
 * is visible. Subclasses change that layout by overriding getLayout.
 */
package lv.welritor.jubilar.ui.fragments.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import lv.welritor.jubilar.R;

/**
 * Non-titled progress dialog shown while a background task runs.
 */
public class LoadingDialog extends DialogFragment {

    public LoadingDialog() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is null when the fragment is not shown as a dialog, and the window can be
        // null as well, hence both checks before the background is cleared.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return inflater.inflate(getLayout(), container, false);
    }

    /**
     * Hook for subclasses; onCreateView inflates whatever layout id this returns.
     */
    protected int getLayout() {
        return R.layout.loading_dialog;
    }
}
