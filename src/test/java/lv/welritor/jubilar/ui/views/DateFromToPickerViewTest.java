/*
 * Builds a DateFromToPickerView marked as required inside a bare AppCompatActivity. It then checks
 * the from-date returned after a pick, and the error background shown when a cleared field's
 * dialog is cancelled.
 */
package lv.welritor.jubilar.ui.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class DateFromToPickerViewTest {

    private DateFromToPickerView picker;

    @Before
    public void setUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The picker is built as required, and the second test relies on that.
        picker = new DateFromToPickerView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.isRequired, "true").build());
        activity.setContentView(picker);
    }

    @Test
    public void returnsTheDatePickedInItsDialog() {
        // Month 3 arrives as March: the field shows 05.03.2020, and the Calendar, whose months
        // count from zero, holds Calendar.MARCH.
        TestSupport.pickDate(picker, 2020, 3, 5);

        assertEquals("05.03.2020", ((TextView) picker.findViewById(R.id.vdp_datefrom)).getText().toString());
        Calendar date = picker.getDateFrom();
        assertEquals(2020, date.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, date.get(Calendar.MONTH));
        assertEquals(5, date.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void cancelledDialogAfterAnEarlierPickFlagsTheClearedRequiredField() {
        TestSupport.pickDate(picker, 2020, 3, 5);
        picker.findViewById(R.id.vdp_clear1).performClick();

        // Reopens the dialog on the now empty field; cancelling it and idling so that posted work
        // runs leaves the field empty and flagged.
        picker.findViewById(R.id.vdp_datefrom).performClick();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(R.drawable.bg_edittext_error,
                shadowOf(picker.findViewById(R.id.a4t_dp_mainlayout).getBackground()).getCreatedFromResId());
    }
}
