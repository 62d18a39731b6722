/*
 * Shows a fixed set of country calendar codes as a list in a dialog. getCalendars builds one
 * CalendarItem per code, with a localised name and a flag. CalendarSelectorAdapter shows the
 * items, and its click callback passes the chosen item to the listener before dismissing. A
 * listener is optional; without one, a click only closes the dialog.
 */
package lv.welritor.jubilar.ui.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.adapter.CalendarSelectorAdapter;
import lv.welritor.jubilar.model.CalendarItem;
import lv.welritor.jubilar.utils.SystemUtils;

/**
 * Dialog listing the name-day calendars with their flags; a pick is handed to the listener and
 * closes the dialog.
 */
public class CalendarSelectionFragment extends DialogFragment {
    public static String TAG = "FRAGMENT_CALENDAR_SELECTION";

    /**
     * The list shows the codes in this order. Each code needs a string and a drawable named after
     * its lower-case form, e.g. "LV" needs country_name_lv and flag_lv.
     */
    private static final String[] CALENDAR_CODES = {"LV", "LT", "EE", "AT", "BY", "BG", "HR", "CZ", "FI", "FR",
            "DE", "GR", "HU", "IT", "PL", "SK", "SE", "RU", "UA", "US"};

    private OnCalendarSelectedListener mListener;

    public CalendarSelectionFragment() {
        // Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the dialog's content is set, which is why the title is
        // removed here rather than in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_calendar_selection, container, false);
        RecyclerView recycler = v.findViewById(R.id.fcs_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The position argument is not used; the CalendarItem itself identifies the choice.
        recycler.setAdapter(new CalendarSelectorAdapter(getCalendars(), (calItem, pos) -> {
            if (mListener != null) {
                mListener.onCalendarSelected(calItem);
            }
            dismiss();
        }));
        return v;
    }

    /**
     * Names and flags are looked up by name: string country_name_<code>, drawable flag_<code>.
     */
    private List<CalendarItem> getCalendars() {
        List<CalendarItem> calendars = new ArrayList<>();
        for (String code : CALENDAR_CODES) {
            String lowerCode = code.toLowerCase();
            calendars.add(new CalendarItem(code,
                    SystemUtils.getStringResourceByName("country_name_" + lowerCode, getActivity()),
                    SystemUtils.getDrawableResourceByName("flag_" + lowerCode)));
        }
        return calendars;
    }

    public interface OnCalendarSelectedListener {
        void onCalendarSelected(CalendarItem calendar);
    }

    public void setListener(OnCalendarSelectedListener listener) {
        mListener = listener;
    }
}
