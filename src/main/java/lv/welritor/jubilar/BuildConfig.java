package lv.welritor.jubilar;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "lv.welritor.jubilar";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 131;
  public static final String VERSION_NAME = "3.0.11";
}
