/*
 * One check of the API level and the current storage state; nothing is cached, so each call reads
 * the mount state afresh.
 */
package support;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

/**
 * Storage defaults of the file picker.
 */
public class Defaults {

    /**
     * True when the shared external storage can be written by the app: it is mounted and the
     * system is older than Android 10, where scoped storage closes it to apps.
     */
    public boolean useExternalStorage(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
