package lv.welritor.jubilar.model;

/**
 * One row of additional names for a day and calendar.
 */
public class AdditionalNameDay {

	private long id;
	private String name;

	public AdditionalNameDay(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return id;
	}
}
