package lv.welritor.jubilar.model;

import java.util.Date;

/**
 * The moon's phase on one day: its name, drawable and date.
 */
public class MoonPhaseItem {

    private String name;
    private Integer image;
    private Date date;

    public MoonPhaseItem(String name, Integer image, Date date) {
        this.name = name;
        this.image = image;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public Integer getImage() {
        return image;
    }

    public Date getDate() {
        return date;
    }
}
