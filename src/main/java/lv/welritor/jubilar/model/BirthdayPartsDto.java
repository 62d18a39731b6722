/*
 * Splits a yyyy-MM-dd birthday string into year, month and day strings once, at construction.
 */
package lv.welritor.jubilar.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;

public class BirthdayPartsDto implements Serializable {

    private String birthday;
    private String year;
    private String month;
    private String day;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public BirthdayPartsDto(String birthday) {
        this.birthday = birthday;
        try {
            // Parsing only gates the substring steps; if it or they throw, the parts stay null.
            // For "1985-03-07" they are "1985", "03" and "07", with leading zeros kept.
            dateFormat.parse(birthday);
            month = birthday.substring(5, 7);
            day = birthday.substring(8, 10);
            year = birthday.substring(0, 4);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getBirthday() {
        return birthday;
    }

    public String getYear() {
        return year;
    }

    public String getMonth() {
        return month;
    }

    public String getDay() {
        return day;
    }
}
