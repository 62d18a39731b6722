package lv.welritor.jubilar.utils;

/**
 * Folders under external storage where the event images the user picks are kept.
 */
public class Configs {
    /**
     * Plain folder names with no path separator in either value.
     */
    public static String mAppDirectory = "Jubilar";
    public static String mAppPicturesDirectory = "images";
}
