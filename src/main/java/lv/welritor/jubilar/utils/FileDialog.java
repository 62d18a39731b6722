/*
 * Shows a browsable list of a directory's readable entries in an alert dialog and reports the
 * user's pick to registered listeners. loadFileList fills fileList for currentPath,
 * createFileDialog builds a dialog from that array, and tapping a directory reloads the list and
 * opens a fresh dialog, because the item array is fixed once a dialog is built. In directory mode
 * only directories are listed and a Select button reports currentPath; otherwise tapping a file
 * reports that file. Navigation cannot climb above the startup directory, because no parent entry
 * is offered there.
 */
package lv.welritor.jubilar.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lv.welritor.jubilar.App;
import lv.welritor.jubilar.R;

public class FileDialog
{
    /**
     * Marker entry for the parent directory; getChosenFile maps it back to currentPath's parent.
     */
    private static final String PARENT_DIR = "..";
    private final Activity activity;
    private String[] fileList;
    /**
     * Directory whose contents fileList holds; set by each loadFileList and read by the Select
     * button and by getChosenFile.
     */
    private File currentPath;

    public interface FileSelectedListener
    {
        void fileSelected(File file);
    }

    public interface DirectorySelectedListener
    {
        void directorySelected(File directory);
    }

    private ListenerList<FileSelectedListener> fileListenerList = new ListenerList<FileSelectedListener>();
    private ListenerList<DirectorySelectedListener> dirListenerList = new ListenerList<DirectorySelectedListener>();
    /**
     * Read when the list is loaded and when the dialog is built, so changing it after construction
     * takes effect from the next loadFileList or createFileDialog.
     */
    public boolean selectDirectoryOption;
    private File startupPath;
    /**
     * Lower-cased suffix filter for file mode; null lets every readable entry through.
     */
    private String fileEndsWith;
    private boolean isimport;

    public FileDialog(Activity activity, File path, Boolean selection)
    {
        this.activity = activity;
        selectDirectoryOption = selection;
        // A missing start path falls back to the external storage root, which then also becomes
        // startupPath.
        if (!path.exists()) path = Environment.getExternalStorageDirectory();
        startupPath = path;
        loadFileList(path);
    }

    public Dialog createFileDialog()
    {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);


        if(selectDirectoryOption)
        builder.setTitle(App.getContext().getResources().getString(R.string.file_dialog_select_directory));
        else
        builder.setTitle(App.getContext().getResources().getString(R.string.file_dialog_select_file));
        if(selectDirectoryOption)
        {
            builder.setNegativeButton(activity.getResources().getString(R.string.select), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    fireDirectorySelectedEvent(currentPath);
                }
            });
        }
        builder.setItems(fileList, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                String fileChosen = fileList[which];
                File chosenFile = getChosenFile(fileChosen);
                // A directory replaces this dialog with a new one built from the reloaded list; in
                // directory mode every entry is a directory, so taps only navigate and the Select
                // button does the reporting.
                if (chosenFile.isDirectory())
                {
                    loadFileList(chosenFile);
                    dialog.cancel();
                    dialog.dismiss();
                    showDialog();
                }
                else fireFileSelectedEvent(chosenFile);
            }
        });
        builder.setPositiveButton(activity.getResources().getString(R.string.close), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
                dialog.dismiss();
            }
        });

        // builder.show() already displays the dialog, so callers receive it visible.
        dialog = builder.show();
        return dialog;
    }

    public void addFileListener(FileDialog.FileSelectedListener listener)
    {
        fileListenerList.add(listener);
    }

    public void removeFileListener(FileSelectedListener listener)
    {
        fileListenerList.remove(listener);
    }

    public void addDirectoryListener(FileDialog.DirectorySelectedListener listener)
    {
        dirListenerList.add(listener);
    }

    public void removeDirectoryListener(DirectorySelectedListener listener)
    {
        dirListenerList.remove(listener);
    }

    public void showDialog()
    {
        createFileDialog().show();
    }

    private void fireFileSelectedEvent(final File file)
    {
        fileListenerList.fireEvent(new ListenerList.FireHandler<FileDialog.FileSelectedListener>()
        {
            public void fireEvent(FileDialog.FileSelectedListener listener)
            {
                listener.fileSelected(file);
            }
        });
    }

    private void fireDirectorySelectedEvent(final File directory)
    {
        dirListenerList.fireEvent(new ListenerList.FireHandler<FileDialog.DirectorySelectedListener>()
        {
            public void fireEvent(FileDialog.DirectorySelectedListener listener)
            {
                listener.directorySelected(directory);
            }
        });
    }

    private void loadFileList(File path)
    {
        this.currentPath = path;
        List<String> entries = new ArrayList<String>();
        if (path.exists())
        {
            // The parent entry is offered only below the startup directory and never when the
            // parent is the root '/'. Example: starting at /sdcard/Download, /sdcard/Download/a
            // lists '..' but /sdcard/Download itself does not.
            if (path.getParentFile() != null && !startupPath.equals(path) && !"/".equals(path.getParentFile().toString())) entries.add(PARENT_DIR);
            FilenameFilter filter = new FilenameFilter()
            {
                public boolean accept(File dir, String filename)
                {
                    File sel = new File(dir, filename);
                    // Unreadable entries are hidden in both modes.
                    if (!sel.canRead()) return false;
                    if (selectDirectoryOption) return sel.isDirectory();
                    else
                    {
                        boolean endsWith = true;
                        // Both sides are lower case, so a suffix '.CSV' passed to setFileEndsWith
                        // matches 'data.Csv'; directories pass regardless so the user can still
                        // navigate.
                        if (fileEndsWith != null) endsWith = filename.toLowerCase().endsWith(fileEndsWith);
                        return  endsWith || sel.isDirectory();
                    }
                }

            };


            // File.list returns null when the directory cannot be read; it is then shown empty.
            String[] fileNames = path.list(filter);
            if (fileNames == null) fileNames = new String[]{};

            // Natural String order is case-sensitive, so 'B' sorts before 'a'; the '..' entry was
            // added before these names and stays first.
            Arrays.sort(fileNames);
            for (String file : fileNames)
            {
                entries.add(file);
            }
        }
        fileList = entries.toArray(new String[]{});
    }

    private File getChosenFile(String fileChosen)
    {
        // '..' resolves to currentPath's parent; any other name resolves inside currentPath.
        if (fileChosen.equals(PARENT_DIR)) return currentPath.getParentFile();
        else return new File(currentPath, fileChosen);
    }

    /**
     * The constructor builds the first listing before this can be called, so the suffix applies
     * from the next loadFileList, that is, once the user navigates.
     */
    public void setFileEndsWith(String fileEndsWith)
    {
        this.fileEndsWith = fileEndsWith != null ? fileEndsWith.toLowerCase() : fileEndsWith;
    }

    public void setIsImport(boolean isimport)
    {
        this.isimport = isimport;
    }


}
