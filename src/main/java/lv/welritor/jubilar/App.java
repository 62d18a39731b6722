package lv.welritor.jubilar;

import android.app.Application;
import android.content.Context;

/**
 * The application: holds the context that DBMS, PrefManager and the static fields of the other
 * classes read through getContext(). It is set in attachBaseContext, before any component runs.
 */
public class App extends Application {
    private static Context context;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        context = this;
    }

    public static Context getContext() {
        return context;
    }
}
