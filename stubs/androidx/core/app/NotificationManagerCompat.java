/*
 * Stand-in for androidx.core.app.NotificationManagerCompat (androidx core library, not served by
 * the registries this project reaches): asks the platform NotificationManager.
 */
package androidx.core.app;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Wraps the system notification service of a context.
 */
public class NotificationManagerCompat {
    private final NotificationManager manager;

    private NotificationManagerCompat(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context) {
        return new NotificationManagerCompat(context);
    }

    /** Whether the user lets this app post notifications. */
    public boolean areNotificationsEnabled() {
        // Unlike androidx, there is no fallback below API 24, where this platform method is
        // absent.
        return manager.areNotificationsEnabled();
    }
}
