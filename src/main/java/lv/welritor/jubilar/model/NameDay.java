/*
 * Represents the names celebrated on one month and day, with optional additional names and a copy
 * of the names passed through FormattingUtils.replaceLVchars. Construction fixes the next
 * occurrence, using the current year's date unless its day count is negative and next year's
 * otherwise, then computes daysToEvent from that string. Name lists are joined with commas and
 * split back with duplicates removed, and getNameDays() switches on a PrefManager flag.
 */
package lv.welritor.jubilar.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.utils.DateAndTimeUtils;
import lv.welritor.jubilar.utils.FormattingUtils;

public class NameDay implements Serializable {

	private long id;
	private String names;
	private String normalizedNames;
	private String fmonth;
	private String fday;
	private int month;
	private int day;

	private String additionalNames;
	private long additId;

	private long daysToEvent = 0;
	private String eventDateAsString;

	private long diffCurrentYear = 0;
	private long diffNextYear = 0;

	public NameDay(long id, int month, int day, String fmonth, String fday, String names, String additionalNames, long additId, long diffCurrentYear, long diffNextYear) {
		this.id = id;
		this.month = month;
		this.day = day;
		this.names = names;
		this.fday = fday;
		this.fmonth = fmonth;
		this.additionalNames = additionalNames;
		// setNames() refreshes the normalized copy as well.
		this.normalizedNames = FormattingUtils.replaceLVchars(names);
		this.additId = additId;
		this.diffCurrentYear = diffCurrentYear;
		this.diffNextYear = diffNextYear;

		// setEventDate() must run first, because setDaysToEvent() reads the eventDateAsString it
		// fills.
		setEventDate();
		setDaysToEvent();
	}

	public void setAdditId(long additId) {
		this.additId = additId;
	}

	public void setNames(String names) {
		this.names = names;
		this.normalizedNames = FormattingUtils.replaceLVchars(names);
	}

	public void setAdditionalNames(String additionalNames) {
		this.additionalNames = additionalNames;
	}

	public long getId() {
		return id;
	}

	public String getNames() {
		return this.names != null ? names : "";
	}

	/**
	 * Appends ", " and the additional names only when they are non-empty, so "Anna" and "Ance"
	 * give "Anna, Ance". Null names count as empty.
	 */
	public String getAllNames() {
		String allNames = this.names != null ? names : "";
		String allAdditionalNames = getAdditionalNames();
		if ( !allAdditionalNames.equals("")  ) {
			allNames += ", " + allAdditionalNames;
		}
		return allNames;
	}

	public String getAdditionalNames() {
		return this.additionalNames != null ? additionalNames : "";
	}

	public String getNormalizedNames() {
		return this.normalizedNames;
	}

	/**
	 * Normalized on every call rather than cached, so setAdditionalNames() needs no extra step.
	 */
	public String getNormalizedAdditionalNames() {
		return this.additionalNames != null ? FormattingUtils.replaceLVchars(additionalNames) : "";
	}

	public String getEventDateAsString() {
		return eventDateAsString;
	}

	/**
	 * Builds one comma string of the names and their normalized form. When asked and present, it
	 * adds the normalized and original additional names, then splits on commas and drops
	 * duplicates.
	 */
	public String[] getUniqueNames(boolean withAdditionalNamedays) {
		String s = names + "," + normalizedNames;

		if ( withAdditionalNamedays) {
			String normalizedAdditionalNames = getNormalizedAdditionalNames();
			s += normalizedAdditionalNames.length() > 0 ? "," + normalizedAdditionalNames + "," + additionalNames : "";
		}
		return FormattingUtils.removeDuplicates(s.split(","));
	}

	/**
	 * The result depends on the additional-names preference through getNameDays().
	 */
	public String[] getNamesAsArray() {
		return FormattingUtils.removeDuplicates(getNameDays().split(","));
	}

	/**
	 * A negative day count for the current year's date moves the date to next year. If fmonth or
	 * fday is null, nothing is set and eventDateAsString stays null.
	 */
	private void setEventDate() {
		if ( fmonth != null && fday != null ) {
			int currentYear = Calendar.getInstance().get(Calendar.YEAR);
			int nextYear = currentYear + 1;
			long daysToEvent = DateAndTimeUtils.getDaysToEvent(currentYear + "-" + fmonth + "-" + fday);
			if ( daysToEvent < 0 ) {
				eventDateAsString = nextYear + "-" + fmonth + "-" + fday;
			} else {
				eventDateAsString = currentYear + "-" + fmonth + "-" + fday;
			}
		}
	}

	public String getNameDays() {
		// With the additional names preference on, the additional names follow when there are any.
		return PrefManager.getInstance().getBooleanPreferenceByName(PrefManager.FLAG_CHECK_ADDITIONAL_NAMEDAYS, false)
			? getAllNames() : names;
	}

	/**
	 * Skipped when no event date was built, which leaves daysToEvent at 0.
	 */
	private void setDaysToEvent() {
		if ( this.eventDateAsString != null ) {
			this.daysToEvent = DateAndTimeUtils.getDaysToEventFromToday(eventDateAsString);
		}
	}

	public long getDaysToEvent() {
		return daysToEvent;
	}

	public String getFmonth() {
		return fmonth;
	}

	public String getFday() {
		return fday;
	}

	/**
	 * Without an event date, it falls back to the current moment.
	 */
	public Date getEventDate() {
		if ( eventDateAsString != null ) {
			return DateAndTimeUtils.getDateFromString(eventDateAsString);
		}
		return new Date();
	}

	public long getAdditId() {
		return additId;
	}
}
