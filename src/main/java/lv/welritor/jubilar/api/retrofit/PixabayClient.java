package lv.welritor.jubilar.api.retrofit;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit that PixabayInterface is created from. The server address is the Pixabay API
 * unless the system property "jubilar.pixabay.url" names another one (it must end in "/"). The
 * callbacks run on the main thread, as Retrofit runs them on Android (on a plain JVM, such as the
 * Robolectric host, it would run them on OkHttp's thread).
 */
public class PixabayClient {
    private static final String BASE_URL = "https://pixabay.com/api/";

    public static Retrofit getClient() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty("jubilar.pixabay.url", BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
    }
}
