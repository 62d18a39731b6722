/*
 * Keeps the state of a from/to date-and-time picker pair. The view reports each selection through
 * onDateFromSelected or onDateToSelected, which store the year, month, day, hour and minute and
 * remember the calendar to reopen the picker at. The getters later build a Calendar from these
 * parts and return null when the parts needed by the picker type are unset. The clear methods make
 * the next picker open at the current time.
 */
package lv.welritor.jubilar.ui.presenters;

import androidx.appcompat.widget.AppCompatTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import lv.welritor.jubilar.ui.contracts.DateFromToPickerContract;
import lv.welritor.jubilar.utils.Constants;

public class DateFromToPickerViewPresenter implements DateFromToPickerContract.Presenter {

    private DateFromToPickerContract.View view;
    /**
     * Initial value for the picker being opened, taken from whichever end was clicked.
     */
    private Calendar mPickerInitValue;
    private Calendar mPickerInitValueFrom;
    private Calendar mPickerInitValueTo;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private int mDateFromYear = -1;  // -1 not set
    private int mDateFromMonth = -1;  // -1 not set
    private int mDateFromDay = -1;  // -1 not set
    private int mDateFromHour = -1;  // -1 not set
    private int mDateFromMin = -1;  // -1 not set
    private int mDateToYear = -1;    // -1 not set
    private int mDateToMonth = -1;   // -1 not set
    private int mDateToDay = -1;     // -1 not set
    private int mDateToHour = -1;     // -1 not set
    private int mDateToMin = -1;     // -1 not set

    public DateFromToPickerViewPresenter(DateFromToPickerContract.View viewIn) {
        view = viewIn;
    }

    @Override
    public void onDatePickerClicked(AppCompatTextView callerView) {
        if (view != null) {
            view.setStateActive();
            // A caller tagged "DATEFROM" opens at the from value, and any other tag opens at the
            // to value. A view without a tag throws NullPointerException.
            if (callerView.getTag().equals("DATEFROM")) {
                mPickerInitValue = mPickerInitValueFrom;
            } else {
                mPickerInitValue = mPickerInitValueTo;
            }
            // Each missing calendar is replaced by the current time, so the view always gets three
            // non-null values.
            view.showPicker(callerView, (mPickerInitValue == null) ?
                            Calendar.getInstance() : mPickerInitValue,
                    (mPickerInitValueFrom == null) ?
                            Calendar.getInstance() : mPickerInitValueFrom,
                    (mPickerInitValueTo == null) ?
                            Calendar.getInstance() : mPickerInitValueTo);
        }
    }

    @Override
    public void onInit(boolean showDropDownAtStartup) {
    }

    @Override
    public void onDateFromSelected(Constants.PickerType type, int year, int month, int day,
                                   int hour, int minute, Calendar pickerInitValueFrom) {
        mDateFromYear = year;
        mDateFromMonth = month;
        mDateFromDay = day;
        mDateFromHour = hour;
        mDateFromMin = minute;
        // Stored so that the next click on this end reopens the picker at the chosen value.
        mPickerInitValueFrom = pickerInitValueFrom;
    }

    @Override
    public void onDateToSelected(Constants.PickerType type, int year, int month, int day,
                                 int hour, int minute, Calendar pickerInitValueTo) {
        mDateToYear = year;
        mDateToMonth = month;
        mDateToDay = day;
        mDateToHour = hour;
        mDateToMin = minute;
        mPickerInitValueTo = pickerInitValueTo;
    }

    @Override
    public Calendar getDateFromValue(Constants.PickerType dateFromToPickerType) {
        // Only year, month, day, hour and minute are overwritten, so seconds and milliseconds come
        // from the moment of the call.
        Calendar date = Calendar.getInstance();
        date.set(Calendar.YEAR, mDateFromYear);
        date.set(Calendar.MONTH, mDateFromMonth);
        date.set(Calendar.DAY_OF_MONTH, mDateFromDay);
        date.set(Calendar.HOUR_OF_DAY, mDateFromHour);
        date.set(Calendar.MINUTE, mDateFromMin);

        boolean isValid = true;
        Calendar calendar = Calendar.getInstance();
        String dateString = String.format("%s/%s/%s", mDateFromDay, mDateFromMonth, mDateFromYear);
        Date calendarDate = new Date();
        try {
            calendarDate = new SimpleDateFormat("dd/MM/yyyy").parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        calendar.setTime(calendarDate);

        // Validate selected date
        if ((dateFromToPickerType == Constants.PickerType.TIMEFROM) ||
                (dateFromToPickerType == Constants.PickerType.TIMEFROMTO)) {
            if ((mDateFromHour == -1) || (mDateFromHour == -1)) {
                isValid = false;
            }
        } else {
            // Date picker types need all three date parts; any one still at -1 yields null.
            if ((mDateFromYear == -1) ||
                    (mDateFromMonth == -1) ||
                    (mDateFromDay == -1)
            ) {
                isValid = false;
            }
        }
        return (isValid ? date : null);
    }

    @Override
    public Calendar getDateToValue(Constants.PickerType dateFromToPickerType) {
        // Built from the current time like the from value. Calendar is lenient by default, so an
        // unset hour of -1 rolls back to 23:00 of the previous day.
        Calendar date = Calendar.getInstance();
        date.set(Calendar.YEAR, mDateToYear);
        date.set(Calendar.MONTH, mDateToMonth);
        date.set(Calendar.DAY_OF_MONTH, mDateToDay);
        date.set(Calendar.HOUR_OF_DAY, mDateToHour);
        date.set(Calendar.MINUTE, mDateToMin);

        // Validate selected date
        boolean isValid = true;
        // Time types need hour and minute, and other types need year, month and day. For example,
        // with only hour 9 and minute 30 set and TIMEFROMTO, the result is today at 09:30.
        if ((dateFromToPickerType == Constants.PickerType.TIMEFROM) ||
                (dateFromToPickerType == Constants.PickerType.TIMEFROMTO)) {
            if ((mDateToHour == -1) || (mDateToMin == -1)) {
                isValid = false;
            }
        } else {
            if ((mDateToYear == -1) ||
                    (mDateToMonth == -1) ||
                    (mDateToDay == -1)
            ) {
                isValid = false;
            }
        }
        return (isValid ? date : null);
    }

    @Override
    public void clearPickerInitValueFrom() {
        // With the value cleared, the next picker opens at the current time.
        mPickerInitValueFrom = null;
    }

    @Override
    public void clearPickerInitValueTo() {
        mPickerInitValueTo = null;
    }
}
