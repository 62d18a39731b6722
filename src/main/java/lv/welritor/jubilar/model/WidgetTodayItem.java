/*
 * Bundles one NameDay with a list of ImportantDate events. Both are kept as the references passed
 * in, without copying.
 */
package lv.welritor.jubilar.model;

import java.io.Serializable;
import java.util.List;

public class WidgetTodayItem implements Serializable {

	private NameDay nameday;
	private List<ImportantDate> events;

	public WidgetTodayItem(NameDay nameday, List<ImportantDate> events) {
		this.nameday = nameday;
		this.events = events;
	}

	public NameDay getNameday() {
		return nameday;
	}

	public List<ImportantDate> getEvents() {
		return events;
	}
}
