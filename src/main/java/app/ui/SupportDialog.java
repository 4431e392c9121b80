/*
 * Keeps a one-time flag in the package-named shared preferences. It also inspects the app's
 * notification channels and opens the system page where they can be switched on again.
 */
package app.ui;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

/**
 * Two notices: the one shown once after a restore (isShown / markShown), and the notification
 * channel support: whether the app's channels can show notifications, and the settings page that
 * turns them back on.
 */
public class SupportDialog {

    /**
     * Set by markShown and never cleared in this class, so isShown stays true from then on.
     */
    private static final String KEY_RESTORE_NOTICE = "restore_notice_shown";

    public boolean isShown(Activity activity) {
        return activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(KEY_RESTORE_NOTICE, false);
    }

    public void markShown(Activity activity) {
        // commit writes at once, so an isShown call right after already returns true.
        activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_RESTORE_NOTICE, true).commit();
    }

    /** False when one of the app's notification channels is blocked. */
    public boolean isAvailable(Activity activity) {
        // Before Android 8.0 there are no channels, so nothing can be blocked channel by channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // One channel at IMPORTANCE_NONE is enough to return false. With no channels created yet
        // the loop does nothing and the result is true.
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        }
        return true;
    }

    /** Opens the app's notification settings, where the channels are switched on. */
    public void show(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // The package extra selects which app's notification page opens.
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        activity.startActivity(intent);
    }
}
