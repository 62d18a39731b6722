/*
 * Pairs a single name with the NameDay entry it was taken from.
 */
package lv.welritor.jubilar.model;

public class NameNameday {

	private String name;
	private NameDay nameday;

	public NameNameday(String name, NameDay nameday) {
		this.name = name;
		this.nameday = nameday;
	}

	public String getName() {
		return name;
	}

	public NameDay getNameday() {
		return nameday;
	}
}
