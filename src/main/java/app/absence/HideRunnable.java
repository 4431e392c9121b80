/*
 * Hides the timer's text view when posted to the task's handler.
 */
package app.absence;

import android.view.View;

class HideRunnable implements Runnable {
    final UpdateTask task;

    HideRunnable(UpdateTask t) {
        this.task = t;
    }

    @Override
    public void run() {
        task.text.setVisibility(View.GONE);
    }
}
