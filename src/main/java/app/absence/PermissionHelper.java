/*
 * Checks and requests Android runtime permissions grouped by a numeric kind. permissionsOf maps a
 * kind to the permissions this API level needs. requestPermission asks only for those still
 * missing, under the code from requestCodeOf. handleResult turns the answer the activity receives
 * into 0 or 1. Requests and denial toasts are posted through the given Handler, not run inline.
 */
package app.absence;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import gmin.app.reservations.dds2.free.R;

/**
 * Runtime permissions by kind: 1 contacts and files, 3 camera, 4 Bluetooth scan, 5 reading
 * contacts, 6 notifications. Kinds 5 and 6 are requested under the codes 3893 and 3894, the others
 * under their own number; the result arrives in the activity's onRequestPermissionsResult.
 */
public abstract class PermissionHelper {

    /** Returns the permissions of the kind that this Android version asks for at run time. */
    private static String[] permissionsOf(int kind) {
        ArrayList<String> list = new ArrayList<>();
        // Any other kind, such as 2, gives an empty list, so requestPermission returns false
        // without asking.
        if (kind == 1) {
            list.add(Manifest.permission.READ_CONTACTS);
            list.add(Manifest.permission.WRITE_CONTACTS);
            // From Android 13 on, this kind no longer asks to read storage.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        else if (kind == 3) {
            list.add(Manifest.permission.CAMERA);
        }
        else if (kind == 4) {
            // Android 12 and later use the Bluetooth scan and connect permissions; older versions
            // need fine location to scan.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                list.add(Manifest.permission.BLUETOOTH_SCAN);
                list.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            else list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        else if (kind == 5) {
            list.add(Manifest.permission.READ_CONTACTS);
        }
        else if (kind == 6) {
            // Below Android 13 notifications need no runtime permission, so kind 6 gives nothing
            // to ask there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) list.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        return list.toArray(new String[0]);
    }

    private static int requestCodeOf(int kind) {
        // Worked: kind 5 maps to 3893, kind 6 to 3894 and kind 4 stays 4; the activity must match
        // these codes in onRequestPermissionsResult.
        if (kind == 5) return 3893;
        if (kind == 6) return 3894;
        return kind;
    }

    /**
     * Asks, through the handler, for the permissions of the kind that are not granted yet.
     * Returns true when a request was started (the caller waits for the result), false when all
     * are granted.
     */
    public static boolean requestPermission(final Activity activity, Handler handler, int kind) {
        final ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissionsOf(kind)) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Nothing to ask, as for kind 6 on Android 12 or when everything is already granted: false
        // tells the caller to go on at once.
        if (missing.isEmpty()) return false;

        final int requestCode = requestCodeOf(kind);
        // Posted, so the request starts after the current message, once the caller has already
        // received true.
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.requestPermissions(missing.toArray(new String[0]), requestCode);
            }
        });
        return true;
    }

    /**
     * Returns 0 when every asked permission was granted, else 1; a refusal is told to the user
     * in a toast posted through the handler.
     */
    public static int handleResult(final Activity activity, Handler handler, int requestCode,
                                   String[] permissions, int[] grantResults) {
        // An empty result array, which the system delivers when the request is interrupted, counts
        // as refused.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            // A single denied permission in the request makes the whole result 1.
            if (result != PackageManager.PERMISSION_GRANTED) granted = false;
        }
        if (granted) return 0;

        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, activity.getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
            }
        });
        return 1;
    }
}
