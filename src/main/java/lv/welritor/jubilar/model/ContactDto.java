/*
 * Holds one contact's identity, photo reference, birthday and name day. From the birthday string
 * it derives age, zodiac sign names and days to the next birthday. The constructor and setBirthday
 * both run calcAge and setNextBirthday, in opposite orders, so each birthday change refreshes the
 * derived fields. The name day and days to it are set from outside. Photos are loaded on demand
 * through ContactsUtils and MediaUtils, with a placeholder image when none is found.
 */
package lv.welritor.jubilar.model;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.utils.ContactsUtils;
import lv.welritor.jubilar.utils.DateAndTimeUtils;
import lv.welritor.jubilar.utils.FormattingUtils;
import lv.welritor.jubilar.utils.MediaUtils;
import lv.welritor.jubilar.utils.SystemUtils;

/**
 * Class holds main contact information.
 */
public class ContactDto implements Serializable {

    /**
     * Stays 0 when there is no birthday, and becomes -1 when the birthday parts cannot be turned
     * into an age.
     */
    private int age = 0;
    private String fullAge = "";
    private long id;
    private String name;
    private String code;
    private String phone;
    /**
     * Every new contact starts checked.
     */
    private boolean isChecked = true;
    private int hasPhoneNumber;
    private String birthday;
    private String photoURI;
    private String accountName;
    private String lookupKey;
    /**
     * Stays 0 when the birthday is missing or when the days lookup throws.
     */
    private long daysToBirthday = 0;
    private long daysToNameday = 0;
    private boolean isHidden = false;
    private BirthdayPartsDto birthdayParts;
    private String nextBirthday;
    private NameDay nameday;

    private String zodiacSignName = ""; // Zodiac sign for the birthday month and day.
    private String zodiacSignNameYear = ""; // Chinese zodiac sign for the birthday year.

    private boolean birthdayExist = false; // Shows if any date exist.
    private Date testDate;
    private String normalizedName;

    public ContactDto(long id, String code, String name, String birthday, String nextBirthday, String photoURI, String accountName, String lookupKey, int hasPhoneNumber, boolean isHidden) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.birthday = birthday;
        this.nextBirthday = nextBirthday;
        this.photoURI = photoURI;
        this.accountName = accountName;
        this.lookupKey = lookupKey;
        this.hasPhoneNumber = hasPhoneNumber;
        this.isHidden = isHidden;
        // calcAge reads nextBirthday before setNextBirthday recomputes it, so the
        // constructor argument is what daysToBirthday is based on.
        calcAge();
        setNextBirthday();
    }

    /**
     * Set days to birthday.
     *
     * @param daysToBirthday - number of days to birthday.
     */
    public void setDaysToBirthday(long daysToBirthday) {
        this.daysToBirthday = daysToBirthday;
    }

    /**
     * Set days to nameday.
     *
     * @param daysToNameday - number of days to nameday.
     */
    public void setDaysToNameday(long daysToNameday) {
        this.daysToNameday = daysToNameday;
    }

    /**
     * Calculate age, zodiac sign names and days to birthday.
     */
    private void calcAge() {

        // A null or empty birthday skips every derived value. Age stays 0, both zodiac names stay
        // empty and birthdayExist stays false.
        if (birthday != null && !birthday.equals("")) {

            birthdayParts = new BirthdayPartsDto(birthday);

            try {
                // If BirthdayPartsDto could not split the date, its parts are null,
                // Integer.valueOf fails, and age becomes -1 with birthdayExist left false.
                // birthdayExist is only set once getAge has returned.
                age = DateAndTimeUtils.getAge(Integer.valueOf(birthdayParts.getYear()), Integer.valueOf(birthdayParts.getMonth()), Integer.valueOf(birthdayParts.getDay()));
                birthdayExist = true;
            } catch (Exception e) {
                e.printStackTrace();
                age = -1;
            }

            try {
                // Resource names are built from the zero-padded parts: month "03" and day "07"
                // give "zd0307", and year 1985 gives "year_chinise_code_1985". Any failure is
                // swallowed, and the names keep their previous values.
                zodiacSignName = SystemUtils.getStringResourceByName("zd" + birthdayParts.getMonth() + birthdayParts.getDay(), null);
                zodiacSignNameYear = SystemUtils.getStringResourceByName("year_chinise_code_" + birthdayParts.getYear(), null);
            } catch (Exception e) {
            }

            try {
                daysToBirthday = DateAndTimeUtils.getDaysToEvent(nextBirthday);
            } catch (Exception e) {
            }

        }

    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
        // nextBirthday is refreshed first, so daysToBirthday is computed from the new date.
        setNextBirthday();
        calcAge();
    }

    public long getDaysToBirthday() {
        return daysToBirthday;
    }

    public long getDaysToNameday() {
        return daysToNameday;
    }

    public String getNextBirthdayWeekday() {

        String weekday = "";
        try {
            // Formats the next birthday with pattern "EE", the short weekday name in the default
            // locale. Returns "" if the date cannot be read.
            weekday = DateAndTimeUtils.getCalendarDateAsString(DateAndTimeUtils.getCalendarDateFromString(nextBirthday), new SimpleDateFormat("EE"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return weekday;

    }

    public long getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String[] getNameAsArray() {

        // Splits on single spaces, so two spaces in a row yield an empty entry before duplicates
        // are removed.
        String[] names = getName().split(" ");

        return FormattingUtils.removeDuplicates(names);

    }

    public String getPhone() {
        return phone;
    }

    public String getBirthday() {
        // Returns "" instead of null when no birthday is stored.
        return birthday == null ? "" : birthday;
    }

    public String getPhotoURI() {
        return photoURI;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public int getHasPhoneNumber() {
        return hasPhoneNumber;
    }

    public BirthdayPartsDto getBirthdayParts() {
        return birthdayParts;
    }

    public String getBirthdayAsString() {

        String birthdayForWidget = "";
        try {
            Calendar calendar = DateAndTimeUtils.getCalendarDateFromString(birthday);
            // Pattern "MMMM d, yyyy" gives, for example, "March 7, 1985" under an English default
            // locale. Any failure returns "".
            birthdayForWidget = DateAndTimeUtils.getCalendarDateAsString(calendar, new SimpleDateFormat("MMMM d, yyyy"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return birthdayForWidget;

    }

    public String getNextBirthdayAsString() {

        String birthdayForWidget = "";
        try {
            Calendar calendar = DateAndTimeUtils.getCalendarDateFromString(nextBirthday);
            birthdayForWidget = DateAndTimeUtils.getCalendarDateAsString(calendar, new SimpleDateFormat("MMMM d, yyyy"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return birthdayForWidget;

    }

    public int getAge() {
        return age;
    }

    public int getTurns() {
        // The age the contact reaches at the next birthday, so 38 becomes 39. With the failure
        // value -1 it gives 0.
        return age + 1;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public Bitmap getContactBitmap(ContentResolver cr) {
        Bitmap picture = ContactsUtils.getContactPhotoThumbnail(cr, this.photoURI);

        // If contact has no image picture will be null, replace picture with unknown picture.
        if (picture == null) {
            picture = MediaUtils.getNoPhotoBitmap();
        }
        return picture;
    }

    public String getFirstLetter() {

        String firstLetter = "";

        try {
            // A null or empty name throws here; the exception is caught and "" is returned.
            firstLetter = this.name.substring(0, 1).toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return firstLetter;
    }

    public String getNextBirthday() {
        return nextBirthday == null ? "" : nextBirthday;
    }

    public Date getTestDate() {
        return testDate;
    }

    /**
     * Return the name with Latvian special characters replaced by basic ASCII chars, trimmed and in lowerCase.
     *
     * @return normalized name, or null if the name is missing or shorter than two characters
     */
    public String getNormalizedName() {
        return (name != null && name.trim().length() > 1) ? FormattingUtils.replaceLVchars(name).trim().toLowerCase() : null;
    }

    public void setNameDay(NameDay nameday) {
        this.nameday = nameday;
    }


    public NameDay getNameday() {
        return nameday;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean hidden) {
        isHidden = hidden;
    }

    /**
     * Set nextBirthday from the birthday, as a String.
     */
    private void setNextBirthday() {
        // Delegates to ContactsUtils with the raw birthday. calcAge reads the result when it
        // computes daysToBirthday.
        nextBirthday = ContactsUtils.getNextBirthdayDateAsString(birthday);
    }

    public String getFullAge(Context context) {
        // Computed from the birthday on each call rather than cached.
        return DateAndTimeUtils.getCurrentAgeAsString(birthday, context);
    }

    public String getZodiacSignName() {
        return zodiacSignName;
    }

    public String getZodiacSignNameYear() {
        return zodiacSignNameYear;
    }

    public boolean isBirthdayExist() {
        return birthdayExist;
    }


    public Bitmap getMainPhoto() {

        Bitmap image = null;
        // With no photo URI, the placeholder is returned without rounding. If the lookup or the
        // rounding throws, null is returned.
        if (this.getPhotoURI() != null) {
            try {
                image = ContactsUtils.getContactPhotoThumbnail(App.getContext().getContentResolver(), this.getPhotoURI());
                image = MediaUtils.getRoundedCornerBitmap(image);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            image = MediaUtils.getNoPhotoBitmap();
        }

        return image;

    }

    public Bitmap getMainPhotoInWidget() {

        Bitmap image = null;
        // Unlike getMainPhoto, both a missing URI and an exception fall through to a rounded
        // placeholder at the final return.
        if (this.getPhotoURI() != null) {
            try {
                image = ContactsUtils.getContactPhotoThumbnail(App.getContext().getContentResolver(), this.getPhotoURI());
                image = MediaUtils.getRoundedCornerBitmapForWidget(image);
                return image;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return MediaUtils.getRoundedCornerBitmapForWidget(MediaUtils.getNoPhotoBitmap());

    }
}
