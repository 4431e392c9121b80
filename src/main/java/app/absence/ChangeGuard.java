/*
 * Keeps a process-wide guard flag in static fields and a persistent "a change was saved" flag in
 * the app's shared preferences. A change counts only if the guard was on when beginChange ran, and
 * it is written only when endChange follows. The context and helper parameters of setGuard and
 * beginChange are not read.
 */
package app.absence;

import android.content.Context;

/**
 * Records whether the user has saved a new reservation. A change is recorded when it ends
 * (beginChange, then endChange) while the guard is on; setGuard(.., 0) turns the guard off around
 * writes that do not count, setGuard(.., 1) turns it on again.
 */
public class ChangeGuard {

    private static final String PREF_CHANGES = "changes_recorded";

    /**
     * Static, so one guard is shared by every screen of the process and resets to on when the
     * process restarts; only the recorded flag outlives the process.
     */
    private static boolean guardOn = true;
    private static boolean changing = false;

    public static void setGuard(Context context, DatabaseHelper dbHelper, int state) {
        guardOn = state != 0;
    }

    public static void beginChange(Context context, DatabaseHelper dbHelper) {
        // The guard is sampled at the start: turning it off between beginChange and endChange does
        // not cancel the change.
        changing = guardOn;
    }

    public static void endChange(Context context, DatabaseHelper dbHelper) {
        if (changing) {
            // apply writes in the background, so hasChanges called right after already sees true
            // through the in-memory preferences.
            context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                    .putBoolean(PREF_CHANGES, true).apply();
        }
        // Cleared every time, so a second endChange without a new beginChange records nothing.
        changing = false;
    }

    public static boolean hasChanges(Context context, DatabaseHelper dbHelper) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getBoolean(PREF_CHANGES, false);
    }
}
