/*
 * The single test wires up the photo server, both content providers and the permissions, and seeds
 * contacts through addContacts. It prepares preferences and launches MainActivity, then optionally
 * moves to a tab or follows the activity that one button or menu item starts. It hands the last
 * window, and any dialog still open, to save. settle runs after each step that can start
 * background work, so the picture shows loaded data. save renders a view to a PNG and then calls
 * printTexts, which walks the tree depth-first.
 */
package lv.welritor.jubilar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import lv.welritor.jubilar.helpers.PrefManager;
import lv.welritor.jubilar.stubs.ContactsProviderStub;
import lv.welritor.jubilar.stubs.MediaStoreStub;
import lv.welritor.jubilar.stubs.PhotoServerStub;
import lv.welritor.jubilar.ui.activities.MainActivity;
import lv.welritor.jubilar.utils.ContactsUtils;
import lv.welritor.jubilar.utils.DateAndTimeUtils;

/**
 * Starts the app in Robolectric the way a user starts it (README: "Start the app"). It registers
 * the stand-ins of stubs/ (the Contacts provider with a few contacts, the photo server, the media
 * store), grants the permissions, creates and resumes MainActivity, saves a picture of the screen
 * under target/start/ and prints the texts shown. System properties choose what to look at:
 * tab=N (0-based home tab), screen=birthdays|namedays|events|calendar|settings (a bottom button or
 * the settings menu), permissions=refused, firstrun=true (the first-run calendar choice).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class Start {

    @Test
    public void start() throws Exception {
        PhotoServerStub photoServer = new PhotoServerStub();
        // The server is started before its base URL is read into the system property, and is
        // stopped as the last step of start.
        photoServer.start();
        System.setProperty("jubilar.pixabay.url", photoServer.getBaseUrl());
        // setupContentProvider routes ContentResolver calls for the Contacts authority and for
        // "media" to the stub classes.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CALENDAR, Manifest.permission.GET_ACCOUNTS);
        addContacts();
        // The denial comes after addContacts, so the contacts are already written when
        // READ_CONTACTS is taken away.
        if ("refused".equals(System.getProperty("permissions"))) {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        }
        // Boolean.getBoolean is true only when the property equals "true", ignoring case, so any
        // other value prepares a finished first run.
        if (!Boolean.getBoolean("firstrun")) {
            PrefManager.getInstance().setDefaultValues();
            // Written after setDefaultValues so this later value is the one kept.
            PrefManager.getInstance().setBooleanPreference(PrefManager.FIRST_INSTALLATION, false);
        }

        // setup() takes the activity through create, start, resume and visible before the first
        // settle.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Activity shown = controller.get();
        settle();
        String tab = System.getProperty("tab");
        if (tab != null) {
            ((ViewPager) shown.findViewById(R.id.am_pager)).setCurrentItem(Integer.parseInt(tab), false);
            settle();
        }
        String screen = System.getProperty("screen");
        if (screen != null) {
            if (screen.equals("settings")) {
                shadowOf(shown).clickMenuItem(R.id.mm_settings);
            } else {
                // Any screen value other than settings, birthdays, namedays or events falls
                // through to the calendar button.
                int button = screen.equals("birthdays") ? R.id.am_birthdays_btn : screen.equals("namedays") ? R.id.am_namedays_btn
                        : screen.equals("events") ? R.id.am_events_btn : R.id.am_calendar_btn;
                shown.findViewById(button).performClick();
            }
            // Robolectric only records the started intent; when the click started nothing, next is
            // null and the run fails on getComponent.
            Intent next = shadowOf(shown).getNextStartedActivity();
            // The activity is built from the recorded intent itself, so its extras reach the new
            // screen as they would on a device.
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            settle();
        }

        // For example screen=events gives "events", tab=1 alone gives "home-tab1", neither gives
        // "home"; when both are set the screen name wins.
        String name = screen != null ? screen : "home" + (tab != null ? "-tab" + tab : "");
        save(shown.getWindow().getDecorView(), name);
        // The latest dialog may come from any earlier step, so it is saved only while still
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            save(dialog.getWindow().getDecorView(), name + "-dialog");
        }
        photoServer.stop();
    }

    /**
     * Contacts whose birthdays and name days (US calendar, the first-run default) come soon.
     */
    private static void addContacts() {
        String[] rows = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.calendarNames);
        // Each pair is {years, days} from today for a birthday: {-30, 0} falls today 30 years
        // back, and {-41, 6} is six days ahead, 41 years back.
        int[][] contacts = {{-30, 0}, {-41, 6}, {-25, 19}, {-52, 200}};
        String[] surnames = {"Berzina", "Ozols", "Liepa", "Kalna"};
        for (int i = 0; i < contacts.length; i++) {
            Calendar nameDay = Calendar.getInstance();
            // Name days fall 2, 7, 12 and 17 days from today for i = 0 to 3.
            nameDay.add(Calendar.DATE, 2 + 5 * i);
            // Month is 0-based in Calendar, hence + 1; the 5th of March gives "03/05/".
            String prefix = String.format("%02d/%02d/", nameDay.get(Calendar.MONTH) + 1, nameDay.get(Calendar.DAY_OF_MONTH));
            String firstName = "Anna";
            for (String row : rows) {
                if (row.startsWith(prefix)) {
                    // Column 21 is the US calendar; only the first comma-separated name is kept.
                    // If several rows match, the last wins; if none does, "Anna" stays.
                    firstName = row.split("/")[21].split(",")[0].trim();
                }
            }
            Calendar birthday = Calendar.getInstance();
            birthday.add(Calendar.YEAR, contacts[i][0]);
            birthday.add(Calendar.DATE, contacts[i][1]);
            // Phones run from "+37120000000" to "+37120000003".
            ContactsUtils.createRawContact(RuntimeEnvironment.getApplication().getContentResolver(), firstName + " " + surnames[i],
                    null, "+3712000000" + i, DateAndTimeUtils.getDateStringFromCalendar(birthday));
        }
    }

    /**
     * Lets the screens' background loads finish and their results show.
     */
    private static void settle() throws InterruptedException {
        // 20 rounds of about 100 ms each, roughly 2 s: the sleep lets background threads finish,
        // and the next idle runs the results they posted.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }

    private static void save(View view, String name) throws Exception {
        // createBitmap throws on a zero width or height, so an unmeasured view still gets a 1×1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // An ARGB_8888 bitmap starts transparent; the white fill keeps the PNG readable.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        File file = new File("target/start/" + name + ".png");
        // The path is relative to the working directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + name + ": " + file.getAbsolutePath());
        printTexts(view);
    }

    private static void printTexts(View view) {
        // Both INVISIBLE and GONE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
