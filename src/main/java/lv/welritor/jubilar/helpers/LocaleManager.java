package lv.welritor.jubilar.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import lv.welritor.jubilar.App;

/**
 * Applies the interface language chosen in the "interfacelang" preference (EN, LV, RU); with none
 * chosen the system language stays.
 */
public class LocaleManager {

    /**
     * For attachBaseContext: the context with the chosen language.
     */
    public static Context setLocale(Context context) {
        Locale locale = getChosenLocale();
        if (locale == null) {
            return context;
        }
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    /**
     * Puts the chosen language into the context's resources and the application's, which the
     * adapters and widgets read their texts from.
     */
    public static void refreshLocale(Context context) {
        Locale locale = getChosenLocale();
        if (locale == null) {
            return;
        }
        Locale.setDefault(locale);
        updateResources(context.getResources(), locale);
        updateResources(App.getContext().getResources(), locale);
    }

    private static void updateResources(Resources resources, Locale locale) {
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    private static Locale getChosenLocale() {
        String language = PrefManager.getInstance().getPreferenceByName(PrefManager.INTERFACE_LANG, "");
        return language.trim().isEmpty() ? null : new Locale(language.trim().toLowerCase());
    }
}
