/*
 * Passes the current time and SyncState.DATABASE_GDG to SyncState.recordSync, marking a task-data
 * change.
 */
package app.absence;

import android.content.Context;

/**
 * Records a change of the task data, so that the data sync sees it pending.
 */
public class TaskChangeNotifier {

    public static void notifyChanged(Context context, DatabaseHelper dbHelper) {
        new SyncState().recordSync(context, System.currentTimeMillis(), SyncState.DATABASE_GDG);
    }
}
