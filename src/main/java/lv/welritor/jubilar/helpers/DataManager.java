/*
 * Holds lists of contacts and important dates in one shared place, so that different parts of the
 * app can hand results to each other. Each setter stores the caller's list by reference and each
 * getter returns it as is. A getter returns null until its setter runs, or after its clear method
 * runs. clearAll resets four of the lists and leaves the full and widget full contact lists in
 * place.
 */
package lv.welritor.jubilar.helpers;

import java.util.List;

import lv.welritor.jubilar.model.ContactDto;
import lv.welritor.jubilar.model.ImportantDate;

public class DataManager {

    private static DataManager instance;
    private List<ImportantDate> nearestImportantDatesList;
    private List<ContactDto> nearestNamedaysContactsList;
    private List<ContactDto> nearestBirthdaysContactsList;
    private List<ContactDto> contactsList;
    private List<ContactDto> fullContactsList;
    private List<ContactDto> widgetFullContactsList;

    /**
     * Creates the instance on the first call without locking, so all callers share one set of
     * lists for the life of the process.
     */
    public static DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    /**
     * The list is not copied, so later changes the caller makes to it show through
     * getContactsList.
     */
    public void setContactsList(List<ContactDto> contactsList) {
        this.contactsList = contactsList;
    }

    public void setFullContactsList(List<ContactDto> fullContactsList) {
        this.fullContactsList = fullContactsList;
    }

    public List<ContactDto> getContactsList() {
        return contactsList;
    }

    public void setNearestBirthdaysContactsList(List<ContactDto> nearestBirthdaysContactsList) {
        this.nearestBirthdaysContactsList = nearestBirthdaysContactsList;
    }

    public void setWidgetFullContactsList(List<ContactDto> widgetFullContactsList) {
        this.widgetFullContactsList = widgetFullContactsList;
    }

    public void setNearestNamedaysContactsList(List<ContactDto> nearestNamedaysContactsList) {
        this.nearestNamedaysContactsList = nearestNamedaysContactsList;
    }

    public List<ContactDto> getNearestBirthdaysContactsList() {
        return nearestBirthdaysContactsList;
    }

    public List<ContactDto> getNearestNamedaysContactsList() {
        return nearestNamedaysContactsList;
    }

    public void setNearestImportantDatesList(List<ImportantDate> nearestImportantDatesList) {
        this.nearestImportantDatesList = nearestImportantDatesList;
    }

    public List<ImportantDate> getNearestImportantDatesList() {
        return nearestImportantDatesList;
    }

    public void clearContactsList() {
        this.contactsList = null;
    }

    public void clearNearestBirthdaysContactsList() {
        this.nearestBirthdaysContactsList = null;
    }

    public void clearNearestNamedaysContactsList() {
        this.nearestNamedaysContactsList = null;
    }

    public void clearNearestImportantDatesList() {
        this.nearestImportantDatesList = null;
    }

    public void clearWidgetFullContactsList() {
        this.widgetFullContactsList = null;
    }

    /**
     * Resets the nearest birthdays, nearest important dates, nearest namedays and contacts lists
     * to null. fullContactsList and widgetFullContactsList keep their values, and only
     * clearWidgetFullContactsList resets the latter.
     */
    public void clearAll() {
        clearNearestBirthdaysContactsList();
        clearNearestImportantDatesList();
        clearNearestNamedaysContactsList();
        clearContactsList();
    }

    public List<ContactDto> getFullContactsList() {
        return fullContactsList;
    }

    public List<ContactDto> getWidgetFullContactsList() {
        return widgetFullContactsList;
    }
}
