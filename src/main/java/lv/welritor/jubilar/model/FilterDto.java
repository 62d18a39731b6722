/*
 * Carries the filter settings for a list: a keyword plus auto-complete selections for calendar,
 * year, month and contacts source. Each can be changed through a setter except the contacts
 * source, which is fixed at construction.
 */
package lv.welritor.jubilar.model;

import java.io.Serializable;

public class FilterDto implements Serializable {

    private String keyword;
    private AutoCompleteDto calendar;
    private AutoCompleteDto year;
    private AutoCompleteDto month;
    private AutoCompleteDto contactsSource;

    /**
     * The contacts source is the second argument, ahead of calendar, year and month, which differs
     * from the field order, so callers must pass arguments in this order.
     */
    public FilterDto(String keyword, AutoCompleteDto contactsSource, AutoCompleteDto calendar, AutoCompleteDto year, AutoCompleteDto month) {
        this.keyword = keyword;
        this.contactsSource = contactsSource;
        this.calendar = calendar;
        this.year = year;
        this.month = month;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setCalendar(AutoCompleteDto calendar) {
        this.calendar = calendar;
    }

    public void setYear(AutoCompleteDto year) {
        this.year = year;
    }

    public void setMonth(AutoCompleteDto month) {
        this.month = month;
    }

    public AutoCompleteDto getCalendar() {
        return calendar;
    }

    public AutoCompleteDto getYear() {
        return year;
    }

    public String getKeyword() {
        return keyword;
    }

    public AutoCompleteDto getContactsSource() {
        return contactsSource;
    }

    public AutoCompleteDto getMonth() {
        return month;
    }
}
