package lv.welritor.jubilar.model;

import java.io.Serializable;

/**
 * One line of an imported birthdays file, in the order the export writes it:
 * phone;name;birthday.
 */
public class ImportedRowDto implements Serializable {

	private String phone;
	private String name;
	private String birthday;

	public ImportedRowDto(String phone, String name, String birthday) {
		this.phone = phone;
		this.name = name;
		this.birthday = birthday;
	}

	public String getPhone() {
		return phone;
	}

	public String getBirthday() {
		return birthday;
	}
}
