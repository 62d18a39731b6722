/*
 * Keeps one process-wide record of which of the app's runtime permissions are still missing.
 * isPermissionsGranted checks each permission, rebuilds the missing list and caches the outcome.
 * callPermissionsGrantDialog then requests exactly that list, so it needs a check to have run
 * first. isAllPermissionsGranted returns the cached outcome without checking again.
 */
package lv.welritor.jubilar.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lv.welritor.jubilar.App;

public class PermissionsManager {
    public static final int MULTIPLE_PERMISSIONS_RESULT_CODE = 10;
    private static PermissionsManager instance;
    /**
     * The permissions that are checked; the array can shrink at run time through
     * removePermissionByName.
     */
    private String[] appPermissionsList = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_CALENDAR,
            Manifest.permission.GET_ACCOUNTS
    };
    private List<String> listPermissionsNeeded = new ArrayList<>();
    private boolean isPermissionsGranted = false;

    private PermissionsManager() {}

    public static synchronized PermissionsManager getInstance() {
        if (instance == null) {
            instance = new PermissionsManager();
        }
        return instance;
    }

    public boolean isPermissionsGranted() {
        boolean hasPermissions = true;

        listPermissionsNeeded = new ArrayList<>();

        // From Android 11 on, the storage write permission is dropped from the array for good, so
        // later checks on this instance skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            removePermissionByName(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // Below Android 6.0 nothing is checked and the result stays true, because permissions
        // there are granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String p : appPermissionsList) {
                int result = PermissionChecker.checkSelfPermission(App.getContext(), p);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(p);
                    hasPermissions = false;
                }
            }
        }

        isPermissionsGranted = hasPermissions;

        return isPermissionsGranted;
    }

    /**
     * Does nothing when the name is not in the array; otherwise the array is replaced by a copy
     * without it.
     */
    public void removePermissionByName(String permissionName) {
        List<String> permissionsList = new ArrayList<>(Arrays.asList(appPermissionsList));
        if (permissionsList.contains(permissionName)) {
            permissionsList.remove(permissionName);
            appPermissionsList = permissionsList.toArray(new String[0]);
        }
    }

    public void callPermissionsGrantDialog(Activity activity) {

        // The answer arrives in the activity's onRequestPermissionsResult under
        // MULTIPLE_PERMISSIONS_RESULT_CODE.
        ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                MULTIPLE_PERMISSIONS_RESULT_CODE);

    }

    public boolean isAllPermissionsGranted() {
        return  isPermissionsGranted;
    }
}
