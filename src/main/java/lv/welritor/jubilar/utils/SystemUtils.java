/*
 * Static helpers for app locale, resource lookup by name, soft keyboard and snackbar display, and
 * importing birthdays from a semicolon-separated text file. When no context is passed, they read
 * app resources through App.getContext(). Resource lookups and the keyboard helpers catch their
 * exceptions and fall back to a default or do nothing. The import reports its outcome as an
 * ImportedResultDto with a status, a message and the rows, rather than throwing.
 */
package lv.welritor.jubilar.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;
import lv.welritor.jubilar.model.ImportedResultDto;
import lv.welritor.jubilar.model.ImportedRowDto;

public class SystemUtils {

    /**
     * Sets both the JVM default locale and the application resources' configuration, so strings
     * loaded afterwards use the lowercased language, e.g. "LV" becomes "lv".
     */
    public static void setCustomLocale(String language) {
        Locale locale = new Locale(language.toLowerCase());
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        App.getContext().getResources().updateConfiguration(config, App.getContext().getResources().getDisplayMetrics());
    }

    /**
     * The id is looked up by name in the app package; a null context falls back to the application
     * context. For an unknown name, getIdentifier gives 0, getString(0) throws, and the empty
     * string is returned.
     */
    public static String getStringResourceByName(String name, Context context_cur) {
        String packageName;

        String result = "";

        try {
            packageName = App.getContext().getPackageName();
            int resourceId;

            if (context_cur == null) {
                context_cur = App.getContext();
            }

            resourceId = context_cur.getResources().getIdentifier(name, "string", packageName);
            result = context_cur.getString(resourceId );
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns 0 when no drawable has this name, as getIdentifier does, and also when an exception
     * is caught.
     */
    public static Integer getDrawableResourceByName(String name) {
        String packageName;

        Integer result = 0;

        try {
            packageName = App.getContext().getPackageName();
            result  = App.getContext().getResources().getIdentifier(name, "drawable", packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Unwraps ContextWrapper layers until an Activity appears; returns null when the chain reaches
     * a context that is not a wrapper.
     */
    public static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Any exception is swallowed, e.g. when no view has focus and getCurrentFocus returns null.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    public static void showSoftKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        } catch (Exception e) {
        }
    }

    /**
     * color is a color resource id, resolved to a color value through ContextCompat before it is
     * applied to the snackbar background.
     */
    public static void showSnackbar(Activity activity, String message, int color) {
        Snackbar snack = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        View view = snack.getView();
        view.setBackgroundColor(ContextCompat.getColor(activity, color));
        snack.show();
    }

    public static ImportedResultDto readBirthdaysFromFile(String filePath) {
        List<ImportedRowDto> importedRowDtoList = new ArrayList<ImportedRowDto>();
        BufferedReader reader;

        // 1-based count of lines read so far; it is used both in the error message and in the
        // final total.
        int i = 0;
        try {
            reader = new BufferedReader(new FileReader(filePath));
            String line = null;
            while( (line = reader.readLine()) != null) {
                i++;
                try {
                    // -1 keeps a trailing empty field, so "a;b;" still has three fields.
                    String[] rowsplit = line.split(";", -1);

                    String name = rowsplit[0].trim();
                    String birthday = rowsplit[1].trim();
                    String notes = rowsplit[2].trim();

                    // trim never returns null, so each line that splits into three fields is
                    // added.
                    if (name != null && notes != null) {
                        importedRowDtoList.add(new ImportedRowDto(name, birthday, notes));
                    }
                } catch (Exception e) {
                    String errInLine = String.format(App.getContext().getResources().getString(R.string.error_in_line), String.valueOf(i));
                    return new ImportedResultDto(ImportedResultDto.ImportStatus.ERROR, App.getContext().getResources().getString(R.string.nodatainfo) + " " + errInLine, null);
                }
            }
        } catch (FileNotFoundException fnf) {
            return new ImportedResultDto(ImportedResultDto.ImportStatus.ERROR, App.getContext().getResources().getString(R.string.file_not_exist), null);
        } catch (IOException ioe) {
            return new ImportedResultDto(ImportedResultDto.ImportStatus.ERROR, App.getContext().getResources().getString(R.string.error) + ": " + ioe.toString(), null);
        }

        // On success every line has become a row, so the list size equals i.
        return new ImportedResultDto(ImportedResultDto.ImportStatus.REPORT, "Total rows" + i, importedRowDtoList);
    }

    /**
     * From API 24 the first entry of the locale list is used; older versions read the single
     * deprecated locale field.
     */
    public static Locale getCurrentLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        }

        return context.getResources().getConfiguration().locale;
    }

}
