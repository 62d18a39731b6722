/*
 * Lets the user export contacts' birthdays to a text file and import birthdays from such a file
 * back onto contacts. Each button opens a FileDialog rooted at external storage. The chosen path
 * is stored in a field, a confirmation dialog follows, and accepting it starts an AsyncTask inner
 * class that does the work off the UI thread. Both tasks show a non-cancelable loading dialog in
 * onPreExecute and hide it in onPostExecute, then report the outcome through CustomAlertDialog.
 * Export writes a "phone;name;birthday" row per contact, and import sets the birthday on contacts
 * whose phone number matches a row.
 */
package lv.welritor.jubilar.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.FileProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lv.welritor.jubilar.R;
import lv.welritor.jubilar.helpers.DialogFragmentHelper;
import lv.welritor.jubilar.helpers.LocaleManager;
import lv.welritor.jubilar.model.ContactDto;
import lv.welritor.jubilar.model.ImportedResultDto;
import lv.welritor.jubilar.model.ImportedRowDto;
import lv.welritor.jubilar.ui.fragments.dialogs.CustomAlertDialog;
import lv.welritor.jubilar.ui.fragments.dialogs.LoadingDialog;
import lv.welritor.jubilar.utils.Constants;
import lv.welritor.jubilar.utils.ContactsUtils;
import lv.welritor.jubilar.utils.DateAndTimeUtils;
import lv.welritor.jubilar.utils.FileDialog;
import lv.welritor.jubilar.utils.SystemUtils;

public class ImpExpActivity extends AppCompatActivity {

    /**
     * The activity itself, which the export task passes to MediaScannerConnection from its
     * background thread.
     */
    private Context mCtx = this;

    /**
     * Set by the file picker callback and read later by showImportConfirmDialog's accept handler,
     * so it always holds the most recent selection.
     */
    private String mImpFilePath;
    /**
     * Set by the directory picker, then read both when the export task is created and when the
     * success message is built.
     */
    private String exportDirectoryPath;

    AppCompatButton exportBtn;
    AppCompatButton importBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView and setTitle, which are the first calls here that read
        // resources.
        LocaleManager.refreshLocale(this);
        setContentView(R.layout.impexpmain);

        // Must come after setContentView; otherwise findViewById returns null and setting the
        // click listeners throws.
        initLayoutElements();

        setTitle(getResources().getString(R.string.export_import));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Both listener callbacks are empty, so this dialog only informs and closing it has no further
     * effect.
     */
    public void showPopupMessage(Constants.AlertDialogType type, String title, String message) {
        new CustomAlertDialog().show(this, title, message, type, new CustomAlertDialog.OnCustomDialogEventsListener() {
            @Override
            public void onAccept() {

            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * On accept, hands the exported file to any app that handles ACTION_EDIT for text/plain. A
     * null file makes accept do nothing.
     */
    public void showExportSuccessfullyMessage(Constants.AlertDialogType type, String title, String message, final File file) {
        new CustomAlertDialog().show(this, title, message, type, new CustomAlertDialog.OnCustomDialogEventsListener() {
            @Override
            public void onAccept() {
                if (file != null) {
                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    Uri uri;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        uri = Uri.fromFile(file);
                    } else {
                        uri = FileProvider.getUriForFile(ImpExpActivity.this, "lv.welritor.jubilar.provider", file);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    intent.setDataAndType(uri, "text/plain");
                    // Throws ActivityNotFoundException if no installed app handles the intent.
                    startActivity(intent);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * The tag must match the one used in hideProgress, which finds the dialog by that tag to
     * dismiss it.
     */
    public void showProgress() {
        LoadingDialog dialog = new LoadingDialog();
        dialog.setCancelable(false);
        DialogFragmentHelper.showDialog(dialog, getSupportFragmentManager(), "loadingDialogFr");
    }

    public void hideProgress() {
        DialogFragmentHelper.hideDialog(getSupportFragmentManager(), "loadingDialogFr");
    }

    private void showFileSelectionDialog() {

        File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        // The third argument is false here and true in showDirectorySelectionDialog, which
        // registers a directory listener instead of a file listener.
        final FileDialog fileDialog = new FileDialog(this, path, false);
        fileDialog.setFileEndsWith(".txt");
        fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
            public void fileSelected(File file) {
                // The path is stored before the confirm dialog opens, because that dialog's accept
                // handler reads the field rather than a parameter.
                mImpFilePath = file.toString();
                showImportConfirmDialog();
            }
        });
        fileDialog.showDialog();

    }

    private void showDirectorySelectionDialog() {

        File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        final FileDialog fileDialog = new FileDialog(this, path, true);
        fileDialog.setFileEndsWith(null);
        fileDialog.addDirectoryListener(new FileDialog.DirectorySelectedListener() {
            @Override
            public void directorySelected(File directory) {
                exportDirectoryPath = directory.toString();
                showExportConfirmDialog();
            }
        });
        fileDialog.showDialog();

    }

    private void showImportConfirmDialog() {
        new CustomAlertDialog().show(this, getResources().getString(R.string.import_confirmation), getResources().getString(R.string.import_confirm_descr), Constants.AlertDialogType.MESSAGE, new CustomAlertDialog.OnCustomDialogEventsListener() {
            @Override
            public void onAccept() {
                // A new task is created on each accept because an AsyncTask instance can be
                // executed only once.
                new ImportContactsBirthdays(mImpFilePath).execute();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void showExportConfirmDialog() {
        new CustomAlertDialog().show(this, getResources().getString(R.string.export_confirmation), getResources().getString(R.string.export_confirm_descr), Constants.AlertDialogType.MESSAGE, new CustomAlertDialog.OnCustomDialogEventsListener() {
            @Override
            public void onAccept() {
                new ExportContactsBirthdays(exportDirectoryPath).execute();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase){
        // Wraps the base context through LocaleManager before the activity uses it, so resources
        // resolve against the returned context.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    private void initLayoutElements() {
        exportBtn = findViewById(R.id.ie_export_to_txt_file);
        importBtn = findViewById(R.id.ie_import_from_txt_file);

        exportBtn.setOnClickListener(view -> {
            showDirectorySelectionDialog();
        });

        importBtn.setOnClickListener(view -> {
            showFileSelectionDialog();
        });
    }

    /**
     * Inner, non-static class, so it calls the activity's showProgress, hideProgress and dialog
     * methods directly. The outcome reaches onPostExecute through its fields, not through the
     * returned list.
     */
    public class ExportContactsBirthdays extends AsyncTask<Void, Void, ArrayList<String>> {
        private boolean isExportSuccessfully = true;
        private String exportErrorMessage = "";
        private File mFile;
        private String dirPath;
        private String mFileName;
        private int exportedRowsCount = 0;
        /**
         * Produces names like "jubilar_yyyy-MM-dd HH-mm-ss.txt", with hyphens in the time part.
         * Locale.US keeps the digits ASCII.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US);

        private ExportContactsBirthdays(String dir) {
            dirPath = dir;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgress();
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            ArrayList<String> result = new ArrayList<>();
            // Called before the try, so an exception thrown here is not turned into an error
            // message by the catch below.
            List<ContactDto> cons = ContactsUtils.fetchFullContactsList(false);
            BufferedWriter buf = null;
            try {
                Date date = new Date();
                mFileName = "jubilar_" + dateFormat.format(date) + ".txt";
                mFile = new File(dirPath, mFileName);

                // FileWriter creates the file or truncates an existing one. Two exports into the
                // same directory within one second therefore write to the same name.
                buf = new BufferedWriter(new FileWriter(mFile));
                for (ContactDto con : cons) {
                    String name;
                    String bDate;
                    String number;
                    // Only a value of exactly 1 triggers the phone lookup. The import task checks
                    // for a value greater than 0 instead.
                    if (con.getHasPhoneNumber() == 1) {
                        number = ContactsUtils.getContactPhoneNumber(getContentResolver(), con.getId());
                    } else {
                        number = "";
                    }
                    name = con.getName();
                    bDate = con.getBirthday();

                    // A null number or name becomes a single space so the row still has three
                    // fields. A contact with no number gets an empty string, giving a row like
                    // ";name;birthday \n". Every row ends with a space before the newline, which
                    // the import task trims away.
                    number = number == null ? " " : number;
                    name = name == null ? " " : name;

                    // Only contacts with a birthday are written, one "phone;name;birthday" row each
                    if (bDate != null && !bDate.equals(" ") && !bDate.equals("")) {
                        exportedRowsCount++;
                        buf.append(number + ";" + name + ";" + bDate + " \n");
                    }
                }
                // Closing flushes the buffer, so it must come before scanFile or the scanner could
                // see an incomplete file.
                buf.close();

                // Asks the media scanner to index the new file. The completion callback does
                // nothing.
                MediaScannerConnection.scanFile(mCtx, new String[]{mFile.toString()},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {

                            }
                        });
            } catch (Exception ex) {
                ex.printStackTrace();
                isExportSuccessfully = false;
                // This text becomes the body of the error dialog in onPostExecute.
                exportErrorMessage = ex.toString();
                // The writer is closed on the error path too; closing it twice does nothing.
                if (buf != null) {
                    try {
                        buf.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            super.onPostExecute(result);

            hideProgress();
            if (isExportSuccessfully) {
                // The path shown is built from exportDirectoryPath, which is the same value the
                // task received in its constructor. exportedRowsCount counts only rows that were
                // written, meaning contacts that have a birthday.
                showExportSuccessfullyMessage(Constants.AlertDialogType.EXPORTREPORT, getResources().getString(R.string.exportsuccessfultitle), getResources().getString(R.string.fileislocated) + ": " + exportDirectoryPath + "/" + mFileName + " \n " + getApplicationContext().getResources().getString(R.string.total_exported_rows_count) + ": " + exportedRowsCount, mFile);
            } else {
                showPopupMessage(Constants.AlertDialogType.ERROR, getResources().getString(R.string.error), exportErrorMessage);
            }
        }
    }

    /**
     * Reads rows through SystemUtils.readBirthdaysFromFile, then writes each valid row's birthday
     * onto the matching contacts. totalRowsCount and updatedContactsCount feed the report in
     * onPostExecute.
     */
    public class ImportContactsBirthdays extends AsyncTask<Void, Void, ArrayList<String>> {
        private ImportedResultDto fileImportResult;
        private String filePath;

        private int updatedContactsCount = 0;
        private int totalRowsCount = 0;

        private ImportContactsBirthdays(String path) {
            filePath = path;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            ArrayList<String> result = new ArrayList<>();

            // readBirthdaysFromFile runs outside the try, so an exception from it is not caught
            // here; it never returns null.
            fileImportResult = SystemUtils.readBirthdaysFromFile(filePath);
            try {
                List<ImportedRowDto> rows = fileImportResult.getImportedRows();
                // A null or empty row list leaves both counts at 0, and the report uses whatever
                // status readBirthdaysFromFile returned.
                if (rows != null) {
                    if (rows.size() > 0) {
                        totalRowsCount = rows.size();
                        // Every contact is compared with every row, which takes contacts times
                        // rows comparisons. Each contact's phone number is looked up only once.
                        List<ContactDto> cons = ContactsUtils.fetchContacts(getContentResolver(), null, null, null, ContactsUtils.ContactsSorting.DEFAULT);
                        for (ContactDto con : cons) {
                            String number;
                            if (con.getHasPhoneNumber() > 0) {
                                number = ContactsUtils.getContactPhoneNumber(getContentResolver(), con.getId());
                            } else {
                                // Contacts without a phone number can never match a row and are
                                // skipped.
                                number = null;
                            }

                            // Match imported rows to contacts by phone number
                            if (number != null) {
                                for (ImportedRowDto row : rows) {
                                    // A contact's number is compared to the row's phone with
                                    // surrounding whitespace and all spaces removed from both, so
                                    // "+371 2000 0000" in the file matches "+37120000000" on the
                                    // contact and the other way round.
                                    if (number.replace(" ", "").equals(row.getPhone().trim().replace(" ", ""))
                                            && DateAndTimeUtils.isFormattedDateValid(row.getBirthday().trim(), "yyyy-MM-dd")) {
                                        ContactsUtils.CreateOrUpdateContactBirthDay(getContentResolver(), con.getId(), row.getBirthday().trim());
                                        updatedContactsCount++;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // An import stopped midway is reported as an error, not with partial counts.
                fileImportResult = new ImportedResultDto(ImportedResultDto.ImportStatus.ERROR, ex.toString(), null);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            super.onPostExecute(result);
            hideProgress();
            // RESULT_OK is recorded for the caller whether or not the import succeeded. It is
            // delivered when this activity finishes.
            setResult(RESULT_OK);
            if (fileImportResult != null) {
                // Any status other than ERROR shows the report. totalRowsCount includes rows that
                // were skipped for a bad date, so the two numbers can differ.
                switch (fileImportResult.getStatus()) {
                    case ERROR:
                        showPopupMessage(Constants.AlertDialogType.ERROR, getResources().getString(R.string.error), fileImportResult.getMessage());
                        break;
                    default:
                        showPopupMessage(Constants.AlertDialogType.INFO, getResources().getString(R.string.report), String.format(getResources().getString(R.string.sucessfully_imported), String.valueOf(totalRowsCount), String.valueOf(updatedContactsCount)));
                        break;
                }
            } else {
                showPopupMessage(Constants.AlertDialogType.ERROR, getResources().getString(R.string.nodata), getResources().getString(R.string.nodatainfo));
            }
        }
    }
}
