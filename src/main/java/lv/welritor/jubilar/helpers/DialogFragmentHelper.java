package lv.welritor.jubilar.helpers;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class DialogFragmentHelper {
    /**
     * Adds the dialog under the tag and puts it on the back stack, so Back dismisses it; the tag
     * is also the key hideDialog looks up.
     */
    public static void showDialog(DialogFragment dialogFragment, FragmentManager fm, String fragmentTag) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(dialogFragment, fragmentTag);
        ft.addToBackStack(fragmentTag);
        // Allowing state loss lets this run after onSaveInstanceState without throwing; the
        // transaction is then not restored.
        ft.commitAllowingStateLoss();
        // Runs the add at once so a findFragmentByTag right after this call already sees the
        // dialog.
        fm.executePendingTransactions();
    }

    /**
     * Does nothing when no fragment has the tag, so calling it twice is harmless. Pops the back
     * stack entry showDialog added, which removes the dialog too, so Back is not spent on a dead
     * entry; after onSaveInstanceState a pop would throw, so the dialog is only removed then.
     */
    public static void hideDialog(FragmentManager fm, String fragmentTag) {
        DialogFragment dialogFragment = (DialogFragment) fm.findFragmentByTag(fragmentTag);
        if (dialogFragment != null) {
            if (fm.isStateSaved()) {
                fm.beginTransaction().remove(dialogFragment).commitAllowingStateLoss();
            } else {
                fm.popBackStack(fragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }
}
