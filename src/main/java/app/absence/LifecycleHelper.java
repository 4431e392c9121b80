/*
 * Pins an activity's screen during a long job: call attach before the job starts and detach when
 * it ends.
 */
package app.absence;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

/**
 * Holds a screen steady while a long job (a transfer, a backup) runs in it: the screen stays on
 * and does not rotate, so the activity is not recreated under the job.
 */
public abstract class LifecycleHelper {

    public static void attach(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // LOCKED keeps whatever orientation the screen has at this moment.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public static void detach(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Hands the orientation choice back to the system, whatever the activity requested before
        // attach.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
