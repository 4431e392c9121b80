/*
 * Holds a screen reference and a selected row id, both set by callers.
 */
package app.absence;

import android.app.Activity;

/**
 * Keeps the id of the row selected on a screen, and the screen it belongs to.
 */
public class SelectionTracker {

    private Activity activity;
    /**
     * -1 stands for no selection until setSelectedId is called.
     */
    private long selectedId = -1;

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public void setSelectedId(long selectedId) {
        this.selectedId = selectedId;
    }
}
