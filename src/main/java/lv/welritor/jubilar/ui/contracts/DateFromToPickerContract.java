/*
 * Declares the view–presenter contract of a date and time range picker. The presenter receives the
 * picker clicks and the values chosen in the picker dialogs, and drives what the view shows: its
 * values, its picker dialogs and its active, inactive or error state. Both sides expose the
 * current from and to values under the same PickerType, the view as display strings and the
 * presenter as Calendar objects.
 */
package lv.welritor.jubilar.ui.contracts;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Calendar;

import lv.welritor.jubilar.utils.Constants;

public interface DateFromToPickerContract {

    interface View {
        void setDateFrom(Constants.PickerType type, Calendar datetime);

        void setDateTo(Constants.PickerType type, Calendar dateTo);

        /**
         * Overload that sets the to-field from text that is already formatted, with no PickerType
         * and no Calendar.
         */
        void setDateTo(String text);

        void showPicker(AppCompatTextView focusedInputView, Calendar minDateLimit, Calendar maxDateLimit, Calendar dateIn);

        void setError(String errorText);

        void removeError();

        void showTimePicker(Calendar dateIn);

        void showDatePicker(Calendar dateIn);

        void validateFields();

        void setStateActive();

        void setStateInactive();

        void setStateError();

        String getDateFromValue(Constants.PickerType pickerType);

        String getDateToValue(Constants.PickerType pickerType);
    }

    interface Presenter {
        void onDatePickerClicked(AppCompatTextView callerView);

        void onInit(boolean showDropDownAtStartup);

        void onDateFromSelected(Constants.PickerType type, int year, int month, int day, int hour, int minute, Calendar pickerInitValueFrom);

        void onDateToSelected(Constants.PickerType type, int year, int month, int day, int hour, int minute, Calendar pickerInitValueTo);

        Calendar getDateFromValue(Constants.PickerType pickerType);

        Calendar getDateToValue(Constants.PickerType pickerType);

        void clearPickerInitValueFrom();

        void clearPickerInitValueTo();
    }
}
