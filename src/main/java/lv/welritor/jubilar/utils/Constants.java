package lv.welritor.jubilar.utils;

import android.content.Context;

import lv.welritor.jubilar.R;

/**
 * App-wide flags and the enums shared by the screens, adapters and the database.
 */
public class Constants {

    /**
     * Set by CustomAdView from the ADS_BLOCKED_FLAG preference.
     */
    public static boolean isAdsDisabled = false;

    /**
     * The values are the keys of the expandable lists' groups, which are sorted by them, and the
     * EXTRA_EVENT_TYPE_ID the widgets send.
     */
    public enum CALENDAREVENTTYPE {
        /**
         * Changing a number reorders the expandable groups and breaks the EXTRA_EVENT_TYPE_ID
         * values the widgets send.
         */
        BIRTHDAY(1),
        NAMEDAY(2),
        IMPORTANTDATE(3);

        private int value;

        CALENDAREVENTTYPE(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The group title for a type value; "" for an unknown value.
         */
        public static String getName(int value, Context context) {
            // Compares by number, so it serves callers that hold only the int from a group key or
            // intent extra.
            if (value == BIRTHDAY.value) {
                return context.getResources().getString(R.string.birthdays);
            } else if (value == NAMEDAY.value) {
                return context.getResources().getString(R.string.namedays);
            } else if (value == IMPORTANTDATE.value) {
                return context.getResources().getString(R.string.important_dates);
            }
            return "";
        }
    }

    public enum SORTBY {
        DEFAULT,
        AZ,
        ZA,
        DATEASC,
        DATEDESC
    }

    public enum AlertDialogType {
        MESSAGE,
        DELETE_CONFIRM,
        ERROR,
        INFO,
        EXPORTREPORT
    }

    /**
     * The int values are the cbuttonType attribute's values; 0 is its default.
     */
    public enum CButtonType {
        PRIMARY(0),
        SECONDARY(1),
        WARNING(2),
        BUTTON1(3);

        private int value;

        CButtonType(int value) {
            this.value = value;
        }

        public static CButtonType fromValue(int value) {
            for (CButtonType e : CButtonType.values()) {
                if (e.value == value) {
                    return e;
                }
            }
            // throw null raises NullPointerException, so an attribute value with no constant fails
            // at once instead of falling back to a default.
            throw null;
        }
    }

    /**
     * The int values are the pickerType attribute's values; 0 is its default.
     */
    public enum PickerType {
        DATEFROM(0),
        DATEFROMTO(1),
        TIMEFROM(2),
        TIMEFROMTO(3);

        private int value;

        PickerType(int value) {
            this.value = value;
        }

        public static PickerType fromValue(int value) {
            for (PickerType e : PickerType.values()) {
                if (e.value == value) {
                    return e;
                }
            }
            // Same as CButtonType: a value outside 0..3 throws NullPointerException.
            throw null;
        }
    }

    /**
     * The int values are the autocompleteType attribute's values; 0 is its default.
     */
    public enum AutocompleteType {
        IMPORTANT_DATE_NAME(0),
        IMPORTANT_DATE_YEARS(1),
        CONTACTS_SOURCE(2),
        MONTHS(3);

        private int value;

        AutocompleteType(int value) {
            this.value = value;
        }

        public static AutocompleteType fromValue(int value) {
            for (AutocompleteType e : AutocompleteType.values()) {
                if (e.value == value) {
                    return e;
                }
            }
            // Same as CButtonType: a value outside 0..3 throws NullPointerException.
            throw null;
        }
    }

    /**
     * The names are the values of the displaymode preference.
     */
    public enum ReminderDisplayMode {
        /**
         * Renaming this constant stops it matching the value already stored in the preference.
         */
        NOTIFICATION
    }
}
