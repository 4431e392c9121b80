package gmin.app.reservations.dds2.free;

import android.app.Activity;

import app.absence.StorageManager;

/**
 * The checks the main screen runs once when it is created: the data folder stored in the settings
 * is compared with the current one and moved there when the storage changed.
 */
public abstract class LaunchChecks {

    public static void run(Activity activity) {
        StorageManager.refreshStoragePath(activity);
    }
}
