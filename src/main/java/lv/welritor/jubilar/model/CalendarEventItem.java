/*
 * Carries one calendar entry for a list or widget: its month and day, an event type, and the
 * contact, name day or important date it refers to. It also holds display flags and a days-until
 * count, which callers set after construction.
 */
package lv.welritor.jubilar.model;

import java.io.Serializable;

import lv.welritor.jubilar.utils.Constants;
import lv.welritor.jubilar.utils.DateAndTimeUtils;

public class CalendarEventItem implements Serializable {

    private int month = 0;
    private int day = 0;
    private Constants.CALENDAREVENTTYPE type;
    private ContactDto contact;
    private NameDay nameday;
    private ImportantDate impDate;
    /**
     * Stays 0 until setDaysToEvent is called, and getDaysToAsString formats whatever value is
     * here.
     */
    private long daysToEvent = 0;

    private boolean hideZodiacSign = false;
    private boolean hideZodiacYearSign = false;
    /**
     * Defaults to true, so the days-to text stays hidden unless a caller turns it off with
     * setHideDaysTo(false).
     */
    private boolean hideDaysTo = true;


    /**
     * The day is not taken here and stays 0 until setDay is called, so callers must set it before
     * the item is shown.
     */
    public CalendarEventItem(int month, Constants.CALENDAREVENTTYPE type, ContactDto contact, NameDay nameday, ImportantDate impDate) {

        this.month = month;
        this.type = type;
        this.contact = contact;
        this.nameday = nameday;
        this.impDate = impDate;

    }

    public void setHideDaysTo(boolean hideDaysTo) {
        this.hideDaysTo = hideDaysTo;
    }

    public void setHideZodiacSign(boolean hideZodiacSign) {
        this.hideZodiacSign = hideZodiacSign;
    }

    public void setHideZodiacYearSign(boolean hideZodiacYearSign) {
        this.hideZodiacYearSign = hideZodiacYearSign;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setDaysToEvent(long daysToEvent) {
        this.daysToEvent = daysToEvent;
    }

    public long getDaysToEvent() {
        return daysToEvent;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public Constants.CALENDAREVENTTYPE getType() {
        return type;
    }

    public ContactDto getContact() {
        return contact;
    }

    public NameDay getNameday() {
        return nameday;
    }

    public ImportantDate getImpDate() {
        return impDate;
    }

    public boolean isHideZodiacSign() {
        return hideZodiacSign;
    }

    public boolean isHideZodiacYearSign() {
        return hideZodiacYearSign;
    }


    public boolean isHideDaysTo() {
        return hideDaysTo;
    }

    /**
     * Delegates to DateAndTimeUtils with the stored count, which is still 0 if setDaysToEvent was
     * never called.
     */
    public String getDaysToAsString() {

        return DateAndTimeUtils.convertDaysToToString(this.daysToEvent);

    }
}
