/*
 * Checks a birthday string from entry forms and returns null when it is acceptable, or a localized
 * message when it is missing or lies in the future.
 */
package lv.welritor.jubilar.utils;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;

public class ValidationUtils {

    /**
     * null, "" and " " all give the "please enter" message. A date later than now gives the
     * "greater than current date" message. Messages come from context_cur, or from the application
     * context when it is null. If parsing throws, the exception is printed and null is returned,
     * the same result as for a valid date.
     */
    public static String isBirthdayValid(String birthday, Context context_cur) {
        String msg = null;

        if (birthday == null) {
            msg = (context_cur == null) ? App.getContext().getResources().getString(R.string.please_enter_birthday) : context_cur.getResources().getString(R.string.please_enter_birthday);
        } else {
            if (birthday.equals("")) {
                msg = (context_cur == null) ? App.getContext().getResources().getString(R.string.please_enter_birthday) : context_cur.getResources().getString(R.string.please_enter_birthday);
            } else {
                // Only a single space is caught here; a string like "  " goes on to the date
                // parse.
                if (birthday.equals(" ")) {
                    msg = (context_cur == null) ? App.getContext().getResources().getString(R.string.please_enter_birthday) : context_cur.getResources().getString(R.string.please_enter_birthday);
                } else {
                    try {
                        Date currentDate = Calendar.getInstance().getTime();
                        Date birthdayDate = DateAndTimeUtils.getDateFromString(birthday);

                        // Compares epoch milliseconds, so any birthday instant after the current
                        // moment is rejected.
                        if (birthdayDate.getTime() > currentDate.getTime()) {
                            msg = (context_cur == null) ? App.getContext().getResources().getString(R.string.birthday_is_greater_than_current_date) : context_cur.getResources().getString(R.string.birthday_is_greater_than_current_date);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return msg;
    }

}
