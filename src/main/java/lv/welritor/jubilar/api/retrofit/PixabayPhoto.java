package lv.welritor.jubilar.api.retrofit;

import java.io.Serializable;

/**
 * One Pixabay search hit, with the field names the API gives.
 */
public class PixabayPhoto implements Serializable {
    private String user;
    private String user_id;
    private String pageURL;
    private String previewURL;
    private String largeImageURL;

    public String getUser() {
        return user;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getPageURL() {
        return pageURL;
    }

    public String getPreviewURL() {
        return previewURL;
    }

    public String getLargeImageURL() {
        return largeImageURL;
    }
}
