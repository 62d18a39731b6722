/*
 * Declares one Retrofit GET call that sends eight string arguments as named query parameters and
 * returns a call yielding a PixabayResponse.
 */
package lv.welritor.jubilar.api.retrofit;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface PixabayInterface {

    /**
     * The relative path "?" resolves to the Retrofit base URL, so every argument goes into the
     * query string; Retrofit omits any parameter passed as null.
     */
    @GET("?")
    Call<PixabayResponse> getWallpapers(
            @Query("key") String key,
            @Query("q") String q,
            @Query("image_type") String image_type,
            @Query("pretty") String pretty,
            @Query("per_page") String per_page,
            @Query("page") String page,
            @Query("safesearch")String safesearch,
            @Query("order") String order

    );

}
