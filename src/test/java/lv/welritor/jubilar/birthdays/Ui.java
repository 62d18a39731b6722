package lv.welritor.jubilar.birthdays;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;

import lv.welritor.jubilar.R;

/**
 * What the birthdays tests do on screen: read the latest alert and a list row.
 */
final class Ui {

    private Ui() {
    }

    static void idle() {
        // Runs every task due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The text of the latest alert (CustomAlertDialog).
     */
    static String alertText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.cd_text)).getText().toString();
    }

    /**
     * The bound view of one list row.
     */
    static View row(RecyclerView recycler, int position) {
        // Measuring and laying out brings rows on screen. findViewHolderForAdapterPosition returns
        // null for a row that is not laid out. The 20000px limit leaves room for every row of
        // these lists.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        recycler.layout(0, 0, 1080, recycler.getMeasuredHeight());
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }
}
