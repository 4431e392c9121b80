/*
 * Redraws the timer text on the handler's thread from the appointment values the worker read,
 * passing their start time and stored base time to showTime.
 */
package app.absence;

import android.content.ContentValues;

import gmin.app.reservations.dds2.free.R;

class UpdateTimeRunnable implements Runnable {
    final UpdateTask task;
    final ContentValues values;

    UpdateTimeRunnable(UpdateTask t, ContentValues appointment) {
        this.task = t;
        this.values = appointment;
    }

    @Override
    public void run() {
        task.timer.showTime(task.activity, task.text, values.getAsLong(task.activity.getString(R.string.start_actual_time)),
                values.getAsLong(task.activity.getString(R.string.basetime)));
    }
}
