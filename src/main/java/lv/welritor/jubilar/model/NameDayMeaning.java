/*
 * Immutable record linking a name and its description to a month and day under an id. Unlike
 * ImportantDate.getDescr(), getDescr() here returns whatever was passed, including null.
 */
package lv.welritor.jubilar.model;

import java.io.Serializable;

public class NameDayMeaning implements Serializable {

	private long id;
	private String fmonth;
	private String fday;
	private String name;
	private String descr;

	public NameDayMeaning(long id, String fmonth, String fday, String name, String descr) {
		this.id = id;
		this.fmonth = fmonth;
		this.fday = fday;
		this.name = name;
		this.descr = descr;
	}

	public long getId() {
		return id;
	}

	public String getFmonth() {
		return fmonth;
	}

	public String getFday() {
		return fday;
	}

	public String getName() {
		return name;
	}

	public String getDescr() {
		return descr;
	}
}
