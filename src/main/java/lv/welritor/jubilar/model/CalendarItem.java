package lv.welritor.jubilar.model;

/**
 * A name-day calendar the user can pick: its code (the "calendar" preference value), name and flag.
 */
public class CalendarItem {

    private String code;
    private String name;
    private int image;

    public CalendarItem(String code, String name, int image) {
        this.code = code;
        this.name = name;
        this.image = image;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public int getImage() {
        return image;
    }
}
