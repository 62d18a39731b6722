/*
 * Each test seeds three contacts: two with birthdays, one of those with spaces in its phone, and
 * one without a birthday. It opens the birthdays list and takes the intent the list started for
 * result from its export/import menu item. It builds ImpExpActivity from that intent and keeps the
 * intent in opened, so a result can be handed back. export and importFile drive the screen's
 * dialogs, then block in awaitReport until the report alert carries the expected title. Tests then
 * check the written file, the report text and the birthdays stored on the contacts.
 */
package lv.welritor.jubilar.birthdays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.TestSupport;
import lv.welritor.jubilar.helpers.FastScrollRecyclerView;
import lv.welritor.jubilar.ui.activities.BirthdaysListActivity;
import lv.welritor.jubilar.ui.activities.ImpExpActivity;
import lv.welritor.jubilar.ui.fragments.BirthdayEditFragment;
import lv.welritor.jubilar.utils.ContactsUtils;

/**
 * Export and import of birthdays, opened from the birthdays list's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    private BirthdaysListActivity list;
    private FastScrollRecyclerView recycler;
    /**
     * Kept so receiveResult can match the result to the request the list made.
     */
    private Intent opened;
    private ImpExpActivity impExp;
    /**
     * Created in setUp so export can write into it and the tests can list it and add files to it.
     */
    private File storage;

    @Before
    public void setUp() {
        TestSupport.resetApp();
        TestSupport.withContacts();
        TestSupport.addContact("Anna Berzina", "+371 2000 0001", "1990-03-05");
        TestSupport.addContact("Karlis Ozols", "+37120000002", "1983-08-21");
        TestSupport.addContact("Zane Ozola", "+37120000004", null);
        storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();

        list = Robolectric.buildActivity(BirthdaysListActivity.class).setup().get();
        recycler = list.findViewById(R.id.bla_recycler);
        TestSupport.waitFor(() -> recycler.getAdapter() != null);
        shadowOf(list).clickMenuItem(R.id.bla_menu_exportimport);
        // Robolectric does not launch the started activity, so the test builds ImpExpActivity from
        // the recorded intent itself.
        opened = shadowOf(list).getNextStartedActivityForResult().intent;
        impExp = Robolectric.buildActivity(ImpExpActivity.class, opened).setup().get();
    }

    private void awaitReport(int title) {
        TestSupport.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // shown stays null while the latest dialog is not an alert with that title view, so
            // the wait keeps polling.
            TextView shown = dialog.findViewById(R.id.cd_title);
            // contentEquals compares the CharSequence directly, styled or not.
            return shown != null && impExp.getString(title).contentEquals(shown.getText());
        });
    }

    /**
     * Exports into the storage root, the folder the directory dialog opens on.
     */
    private File export() {
        impExp.findViewById(R.id.ie_export_to_txt_file).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Ui.idle();
        TestSupport.acceptAlert();
        awaitReport(R.string.exportsuccessfultitle);
        // Each test exports at most once, so the single file starting with "jubilar_" is the one
        // just written.
        return storage.listFiles((dir, name) -> name.startsWith("jubilar_"))[0];
    }

    private void importFile(String name, int reportTitle) {
        impExp.findViewById(R.id.ie_import_from_txt_file).performClick();
        ShadowAlertDialog files = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The item is chosen by its position among the dialog's file names.
        files.clickOnItem(Arrays.asList(files.getItems()).indexOf(name));
        Ui.idle();
        TestSupport.acceptAlert();
        awaitReport(reportTitle);
    }

    @Test
    public void exportWritesALinePerContactWithABirthday() throws IOException {
        File file = export();

        // The name is "jubilar_", then the date, a space and the time (both with hyphens), then
        // ".txt".
        assertTrue(file.getName().matches("jubilar_\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.txt"));
        // Each line is phone;name;birthday plus a trailing space. The phone keeps its spaces, and
        // Zane Ozola, who has no birthday, is left out.
        assertEquals(List.of("+371 2000 0001;Anna Berzina;1990-03-05 ", "+37120000002;Karlis Ozols;1983-08-21 "), Files.readAllLines(file.toPath()));
        String report = Ui.alertText();
        assertTrue(report, report.contains(file.getPath()));
        assertTrue(report, report.endsWith(impExp.getString(R.string.total_exported_rows_count) + ": 2"));
    }

    @Test
    public void importPutsTheExportedBirthdaysBackInTheList() {
        File file = export();
        // Row 0 is Anna Berzina; moving her birthday to 2001 gives the import something to undo.
        Ui.row(recycler, 0).performClick();
        BirthdayEditFragment edit = TestSupport.dialog(list, BirthdayEditFragment.TAG);
        TestSupport.pickDate(edit.getView().findViewById(R.id.fbe_birthday), 2001, 1, 1);
        TestSupport.click(edit.getView().findViewById(R.id.fbe_save_btn));
        assertEquals("January 1, 2001", TestSupport.text(Ui.row(recycler, 0), R.id.blri_birthday_date));

        importFile(file.getName(), R.string.report);

        // Both arguments are "2" here; in the next test they are "2" and "1", where one of the two
        // lines has an empty birthday.
        assertEquals(impExp.getString(R.string.sucessfully_imported, "2", "2"), Ui.alertText());
        // Handing ImpExpActivity's result code back to the list makes it reload; the wait then
        // expects three rows, with Anna's 1990 date restored.
        shadowOf(list).receiveResult(opened, shadowOf(impExp).getResultCode(), null);
        TestSupport.waitFor(() -> recycler.getAdapter().getItemCount() == 3 && "March 5, 1990".equals(TestSupport.text(Ui.row(recycler, 0), R.id.blri_birthday_date)));
    }

    @Test
    public void aLineWithAnEmptyLastFieldDoesNotStopTheImport() throws IOException {
        Files.write(new File(storage, "partial.txt").toPath(), List.of("+37120000002;Karlis Ozols;1980-01-01", "+37120000004;Zane Ozola;"));

        importFile("partial.txt", R.string.report);

        assertEquals(impExp.getString(R.string.sucessfully_imported, "2", "1"), Ui.alertText());
        // Index 1 holds Karlis Ozols, whose 1983 birthday is replaced by the file's 1980 date.
        assertEquals("1980-01-01", ContactsUtils.fetchContactBirthday(impExp.getContentResolver(),
                ContactsUtils.fetchAllContacts().get(1).getId()));
    }

    @Test
    public void aMalformedLineIsReportedWithItsNumber() throws IOException {
        // The second line has no ';' separators at all.
        Files.write(new File(storage, "broken.txt").toPath(), List.of("+37120000002;Karlis Ozols;1980-01-01", "Karlis Ozols"));

        importFile("broken.txt", R.string.error);

        assertEquals(impExp.getString(R.string.nodatainfo) + " " + impExp.getString(R.string.error_in_line, "2"), Ui.alertText());
        // Karlis keeps his 1983 birthday, so the valid first line is not applied either when a
        // later line fails.
        assertEquals("1983-08-21", ContactsUtils.fetchContactBirthday(impExp.getContentResolver(),
                ContactsUtils.fetchAllContacts().get(1).getId()));
    }
}
