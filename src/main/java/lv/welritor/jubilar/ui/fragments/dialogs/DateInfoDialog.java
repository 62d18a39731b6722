/*
 * Shows a dialog of facts about one date: its formatted form, day and week of the year, days in
 * the year, a year name and icon for that year and the next, a sign, a moon phase, and a list of
 * moon phases for the coming 90 days. onCreateView binds the views, reads the optional date
 * argument and calls showData. showData finds most texts and images by building resource names
 * from parts of the date and looking them up through SystemUtils. The new-year countdown appears
 * only when the shown date falls in the current year.
 */
package lv.welritor.jubilar.ui.fragments.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.adapter.MoonPhasesAdapter;
import lv.welritor.jubilar.model.CustomCalendarDate;
import lv.welritor.jubilar.model.MoonPhaseItem;
import lv.welritor.jubilar.ui.views.CButton;
import lv.welritor.jubilar.utils.DateAndTimeUtils;
import lv.welritor.jubilar.utils.SystemUtils;

public class DateInfoDialog extends DialogFragment {

    /**
     * ARGS_DATE holds a date string parsed by DateAndTimeUtils.getCalendarDateFromString; without
     * it the current date is shown.
     */
    public static String TAG = "FRAGMENT_YEAR_INFO";
    public static String ARGS_DATE = "DATE";
    /**
     * Filled from the arguments in onCreateView before showData reads it; null means today.
     */
    private String inputDate;
    AppCompatTextView dateTxt;
    AppCompatTextView yearName;
    AppCompatImageView yearIcon;
    AppCompatTextView currentYear;
    AppCompatTextView currentDay;
    AppCompatTextView daysInYear;
    AppCompatTextView yearWeek;
    AppCompatTextView countdown;
    CButton btnCancel;
    AppCompatTextView signName;
    AppCompatImageView signImage;
    AppCompatTextView moonName;
    AppCompatImageView moonImage;
    RecyclerView recycler;
    AppCompatTextView dialogTitle;
    AppCompatTextView nextYear;
    AppCompatTextView nextYearName;
    AppCompatImageView nextYearIcon;

    public DateInfoDialog() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_date_info_dialog, container, false);

        // Must run before showData, which writes into the fields bound here.
        bindLayoutElements(view);

        // getArguments must not be null, so callers must set a Bundle even when it has no date; a
        // missing key gives null.
        inputDate = getArguments().getString(ARGS_DATE);

        changeDialogStyle();

        showData();

        btnCancel.setEventsListener(new CButton.OnCButtonEventsListener() {
            @Override
            public void onButtonClicked() {
                DateInfoDialog.this.dismiss();
            }
        });

        return view;
    }

    private void changeDialogStyle() {
        // Note: removes title bar space
        if (getDialog() != null) {
            if (getDialog().getWindow() != null) {
                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        }
    }

    void showData() {
        // Year from the device clock, compared below with the shown date's year to decide whether
        // the countdown appears.
        int currentYear =  Calendar.getInstance().get(Calendar.YEAR); // Note: current year

        CustomCalendarDate calDate = DateAndTimeUtils.getCurrentCalendarParts(null);

        // Note: If a date was passed in, show info for that date instead of the current date
        if(inputDate != null) {
            calDate = DateAndTimeUtils.getCalendarParts(DateAndTimeUtils.getCalendarDateFromString(inputDate), null);
        }


        dateTxt.setText(calDate.getFormattedDate());

        // A two-step lookup. The string named year_chinise_code_ plus the year gives a code, and
        // that code names both the year_ string and the icon drawable. For a year Y the names are
        // year_chinise_code_Y, then year_ followed by that code.
        String yearCode = SystemUtils.getStringResourceByName("year_chinise_code_" + calDate.getYearAsString(), null);
        String yearName = SystemUtils.getStringResourceByName("year_" + yearCode, null);
        this.yearName.setText(yearName);

        this.yearIcon.setImageResource(SystemUtils.getDrawableResourceByName(yearCode));

        this.currentYear.setText(calDate.getYearAsString());
        this.currentDay.setText(String.valueOf(calDate.getDayOfYear()));
        this.daysInYear.setText(String.valueOf(calDate.getDaysInYear()) + ", " + calDate.getYearName().toLowerCase());
        this.yearWeek.setText(String.valueOf(calDate.getWeekOfYear()));

        Integer yearOfDateSelected = calDate.getYear(); // Note: Year of the displayed date

        // The Integer unboxes for this comparison; for a date in any other year, such as next
        // year, the countdown is hidden.
        if(currentYear == yearOfDateSelected) {
            this.countdown.setText(App.getContext().getResources().getString(R.string.countdown_new_year) + " " + calDate.getDaysToNewYearAsString());
            this.countdown.setVisibility(View.VISIBLE);
        }else {
            this.countdown.setVisibility(View.GONE);
        }

        // moon_phase takes months counted from 1, as the loop below shows by adding one to
        // Calendar.MONTH. The phase number it returns names both the ic_moon_ drawable and the mn_
        // string.
        int moonPhase = DateAndTimeUtils.moon_phase(calDate.getYear(), calDate.getMonth(), calDate.getDay());

        // The code is zd followed by the month and day strings. Its resource value is a key that
        // names both the sign's text and its drawable.
        String signCode = "zd" + calDate.getMonthAsString()+calDate.getDayAsString();

        String signKey = SystemUtils.getStringResourceByName(signCode, null);
        signName.setText(SystemUtils.getStringResourceByName(signKey, null));
        signImage.setImageResource(SystemUtils.getDrawableResourceByName(signKey));
        moonImage.setImageResource(SystemUtils.getDrawableResourceByName("ic_moon_" + moonPhase));
        moonName.setText(SystemUtils.getStringResourceByName("mn_" + moonPhase, null));

        // Note: Next year chinise
        this.nextYear.setText(String.valueOf(calDate.getNextYear()));

        // The same two-step lookup as for the shown year, applied to the next year.
        String nextYearCode = SystemUtils.getStringResourceByName("year_chinise_code_" + calDate.getNextYearAsString(), null);
        String nextYearName = SystemUtils.getStringResourceByName("year_" + nextYearCode, null);
        this.nextYearName.setText(nextYearName);

        this.nextYearIcon.setImageResource(SystemUtils.getDrawableResourceByName(nextYearCode));
        // -- Next year end

        List<MoonPhaseItem> items = new ArrayList<>();

        // The list starts from the device's today, not from the shown date. add runs before each
        // lookup, so the 90 items cover tomorrow through 90 days ahead.
        Calendar calendar = Calendar.getInstance();
        for(int i = 0; i < 90;i++ ) {
            calendar.add(Calendar.DATE, 1);

            // Calendar.MONTH counts from zero, so January passes 0 + 1 = 1.
            int nextMoonPhase = DateAndTimeUtils.moon_phase(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));

            MoonPhaseItem item = new MoonPhaseItem(SystemUtils.getStringResourceByName("mn_" + nextMoonPhase, null), SystemUtils.getDrawableResourceByName("ic_moon_" + nextMoonPhase), calendar.getTime());
            items.add(item);
        }

        updateAdapter(items);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before the content is set, which is why it happens
        // here at creation.
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        d.setCanceledOnTouchOutside(true);
        return d;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        // Handle dialog size
        if (dialog != null) {
            // Both sizes follow the content, and a tap outside closes the dialog.
            int width = LinearLayout.LayoutParams.WRAP_CONTENT;

            int height = LinearLayout.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setLayout(width, height);
            dialog.setCanceledOnTouchOutside(true);

        }
    }

    /**
     * Builds a new adapter on each call and stacks rows vertically. getActivity must not be null,
     * so this only works while the fragment is attached.
     */
    private void updateAdapter(List<MoonPhaseItem> items) {
        recycler.setVisibility(View.VISIBLE);

        MoonPhasesAdapter adapter = new MoonPhasesAdapter(items);
        recycler.setAdapter(adapter);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
    }

    /**
     * Looks up each view in the inflated layout; an id missing from it leaves the field null, and
     * the first setText on it then throws.
     */
    private void bindLayoutElements(View view) {
        dateTxt = view.findViewById(R.id.fyid_date);
        yearName = view.findViewById(R.id.fyid_year_name);
        yearIcon = view.findViewById(R.id.fyid_year_icon);
        currentDay = view.findViewById(R.id.fyid_current_day_in_year);
        daysInYear = view.findViewById(R.id.fyid_days_in_year);
        yearWeek = view.findViewById(R.id.fyid_year_week);
        countdown = view.findViewById(R.id.fyid_countdown);
        btnCancel = view.findViewById(R.id.fyid_cancel_btn);

        signImage = view.findViewById(R.id.fdid_sign_image);
        signName = view.findViewById(R.id.fdid_sign_name);
        moonImage = view.findViewById(R.id.fdid_moon);
        moonName = view.findViewById(R.id.fdid_moon_phase_descr);

        dialogTitle = view.findViewById(R.id.fdid_title);
        recycler = view.findViewById(R.id.fdid_recycler);
        currentYear = view.findViewById(R.id.fdid_year);

        nextYear = view.findViewById(R.id.fdid_next_year);
        nextYearIcon = view.findViewById(R.id.fyid_next_year_icon);
        nextYearName = view.findViewById(R.id.fyid_next_year_name);
    }

}
