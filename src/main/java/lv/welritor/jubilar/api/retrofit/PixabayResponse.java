package lv.welritor.jubilar.api.retrofit;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of Pixabay search results.
 */
public class PixabayResponse {
    @SerializedName("hits")
    private List<PixabayPhoto> photos;

    public List<PixabayPhoto> getPhotos() {
        return photos;
    }
}
