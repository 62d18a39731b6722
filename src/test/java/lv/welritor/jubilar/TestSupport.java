package lv.welritor.jubilar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import lv.welritor.jubilar.database.DBMS;
import lv.welritor.jubilar.helpers.ContactsHelper;
import lv.welritor.jubilar.helpers.DataManager;
import lv.welritor.jubilar.helpers.PermissionsManager;
import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.model.AutoCompleteDto;
import lv.welritor.jubilar.model.ImportantDate;
import lv.welritor.jubilar.stubs.ContactsProviderStub;
import lv.welritor.jubilar.ui.fragments.dialogs.FiltersDialogContacts;
import lv.welritor.jubilar.utils.ContactsUtils;
import lv.welritor.jubilar.utils.DateAndTimeUtils;

/**
 * Shared by the tests: a fresh app state per test (the app's singletons outlive a Robolectric
 * test in one JVM), the Contacts stand-in with the permissions granted, contacts and important
 * dates added the way the app adds them, the name days' source rows, and the waits, reads and
 * taps the screens' tests share.
 */
public final class TestSupport {

    /**
     * The column of the LV calendar in a calendarNames row.
     */
    public static final int LV = 4;

    /**
     * The column of the PL calendar in a calendarNames row.
     */
    public static final int PL = 15;

    /**
     * The column of the US calendar in a calendarNames row.
     */
    public static final int US = 21;

    /**
     * There are only static helpers, so no instances are made.
     */
    private TestSupport() {
    }

    /**
     * Each of these classes keeps its singleton in a static field named "instance". Clearing it
     * stops a later test from using a singleton made in an earlier test, whose application
     * Robolectric has since replaced. setStatic throws AssertionError if a class has no such
     * field.
     */
    public static void resetApp() {
        for (Class<?> singleton : new Class<?>[]{DBMS.class, PrefManager.class, DataManager.class, PermissionsManager.class, ContactsHelper.class}) {
            setStatic(singleton, "instance", null);
        }
    }

    /**
     * This must run before an activity queries contacts. The provider is registered under
     * ContactsContract.AUTHORITY, and the four permissions are granted.
     */
    public static void withContacts() {
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALENDAR, Manifest.permission.GET_ACCOUNTS);
    }

    /**
     * The name, phone and birthday go in through the app's own createRawContact, and its result is
     * returned.
     */
    public static long addContact(String name, String phone, String birthday) {
        return ContactsUtils.createRawContact(App.getContext().getContentResolver(), name, null, phone, birthday);
    }

    /**
     * Adds a contact of another account, the way a synced account stores it.
     */
    public static void addAccountContact(String name, String accountType) {
        ContentResolver resolver = App.getContext().getContentResolver();
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, "user@" + accountType);
        raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
        ContentValues data = new ContentValues();
        // The raw contact is inserted first, because the data row needs its id. The contact gets
        // only a structured name, with no phone or birthday.
        data.put(ContactsContract.Data.RAW_CONTACT_ID, ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw)));
        data.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        data.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, data);
    }

    /**
     * Stores a reminded important date of the US calendar on a yyyy-MM-dd date; returns its id.
     */
    public static long addEvent(String name, String descr, String date, boolean flagFlown, boolean yearly) {
        // The date must be exactly yyyy-MM-dd. For example, "2020-03-05" gives day "05", month
        // "03" and year "2020".
        return DBMS.getInstance(App.getContext()).createImportantDate(new ImportantDate(0, date.substring(8), date.substring(5, 7),
                date.substring(0, 4), name, descr, 0, date, flagFlown, "US", "", "", 0, yearly, true, false));
    }

    /**
     * A yyyy-MM-dd date the given number of years and days from today.
     */
    public static String date(int years, int days) {
        Calendar calendar = Calendar.getInstance();
        // Years are added before days. From February 29, adding a year lands on February 28 of a
        // non-leap year, and the days count from there.
        calendar.add(Calendar.YEAR, years);
        calendar.add(Calendar.DATE, days);
        return DateAndTimeUtils.getDateStringFromCalendar(calendar);
    }

    /**
     * The names in a calendar's column of the calendarNames row of a 1-based month and day.
     */
    public static String calendarNames(int month, int day, int column) {
        // For example, month 3 and day 5 give "03/05/". The first row with that prefix is used,
        // and its column is trimmed. A column past the row's end throws
        // ArrayIndexOutOfBoundsException.
        String prefix = String.format("%02d/%02d/", month, day);
        for (String row : App.getContext().getResources().getStringArray(R.array.calendarNames)) {
            if (row.startsWith(prefix)) {
                return row.split("/")[column].trim();
            }
        }
        throw new AssertionError("no row for " + prefix);
    }

    /**
     * The names in a calendar's column of the calendarNames row the given number of days from today.
     */
    public static String calendarNamesIn(int days, int column) {
        String date = date(0, days);
        // This reads the month and day back out of the yyyy-MM-dd string from date().
        return calendarNames(Integer.parseInt(date.substring(5, 7)), Integer.parseInt(date.substring(8)), column);
    }

    /**
     * Runs the main looper, and waits for the AsyncTasks that post to it, until the condition
     * holds (at most 10 s).
     */
    public static void waitFor(BooleanSupplier condition) {
        if (!waitUpTo(10000, condition)) {
            throw new AssertionError("condition not met in 10 s");
        }
    }

    /**
     * Runs the main looper as waitFor does, for at most the given milliseconds; whether the
     * condition then holds.
     */
    public static boolean waitUpTo(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before anything runs, so a condition that already holds returns
        // at once without running the looper.
        while (!condition.getAsBoolean()) {
            // The deadline is wall-clock time, not the looper's clock. The result is false only
            // when the condition still fails after the deadline.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Each round moves the main looper's clock 50 ms ahead and runs what is due. It then
            // sleeps 10 ms of real time so that AsyncTasks on other threads can post their
            // results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (!condition.getAsBoolean()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return true;
    }

    /**
     * The text of a TextView under the given view.
     */
    public static String text(View root, int id) {
        // This throws ClassCastException if the view is not a TextView, and NullPointerException
        // if there is no view with the id.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The activity's dialog (a framework fragment) of the tag, once the main looper has run.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T dialog(Activity activity, String tag) {
        // A shown dialog fragment is added by a transaction posted to the main looper, so it can
        // be found only after the looper runs. The result is null when no fragment has the tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (T) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The drawable resource of an ImageView under the given view (0 for none).
     */
    public static int image(View root, int id) {
        Drawable drawable = ((ImageView) root.findViewById(id)).getDrawable();
        // The result is the resource id the shadow records for the drawable.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * Taps a CButton (its inner layout takes the click) and runs the main looper.
     */
    public static void click(View cbutton) {
        cbutton.findViewById(R.id.cbl_main_layout).performClick();
        // The looper is run so that work posted by the click is done when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens a DateFromToPickerView's date dialog and confirms the given date (month 1-based).
     */
    public static void pickDate(View picker, int year, int month, int day) {
        picker.findViewById(R.id.vdp_datefrom).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are 0-based. For example, pickDate(..., 2000, 6, 15) sets 2000,
        // 5, 15.
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Picks the source of the code in the contacts filter dialog and taps its search button.
     */
    public static void chooseSource(FiltersDialogContacts dialog, String code) {
        AutoCompleteTextView field = dialog.getView().findViewById(R.id.vca_autocomplete);
        field.performClick();
        ListAdapter sources = field.getAdapter();
        // Every item whose code matches is clicked. The item views are made with a new FrameLayout
        // as parent and are not attached to the list.
        for (int i = 0; i < sources.getCount(); i++) {
            if (code.equals(((AutoCompleteDto) sources.getItem(i)).getCode())) {
                sources.getView(i, null, new FrameLayout(dialog.getActivity())).performClick();
            }
        }
        click(dialog.getView().findViewById(R.id.fdc_search_btn));
    }

    /**
     * Taps the save button of the latest alert (CustomAlertDialog).
     */
    public static void acceptAlert() {
        click(ShadowDialog.getLatestDialog().findViewById(R.id.cd_save_btn));
    }

    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            // getDeclaredField finds only fields declared on the type itself, not inherited ones.
            // Passing null to set works for static fields only.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
