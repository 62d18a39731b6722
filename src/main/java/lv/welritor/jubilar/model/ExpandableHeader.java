package lv.welritor.jubilar.model;

/**
 * The header of one group of an expandable events list: its title and icon (negative for none).
 */
public class ExpandableHeader {

    private String name;
    private int image;
    private String descr;

    public ExpandableHeader(String name, int image) {
        this.name = name;
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public int getImage() {
        return image;
    }

    public String getDescr() {
        return descr;
    }
}
