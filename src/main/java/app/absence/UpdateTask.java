/*
 * Worker loop that, once a second until its thread is told to stop, reloads the timer's
 * appointment and posts a UI update to the handler. It posts a redraw with the fresh values, a
 * hide when the appointment is gone, or an icon reset when the thread is not counting.
 */
package app.absence;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

class UpdateTask implements Runnable {

    final Activity activity;
    final DatabaseHelper dbHelper;
    final Handler handler;
    final TextView text;
    final ImageView icon;
    final TimerDisplay timer;

    UpdateTask(TimerDisplay t, Activity context, DatabaseHelper dbHelper, Handler h, TextView timerText, ImageView imageView) {
        this.timer = t;
        this.activity = context;
        this.dbHelper = dbHelper;
        this.handler = h;
        this.text = timerText;
        this.icon = imageView;
    }

    @Override
    public void run() {
        Calendar cal = Calendar.getInstance();
        // The thread's own flags: stopUpdater nulls timer.updater, and refresh may set a new one.
        TimerDisplay.TickThread self = (TimerDisplay.TickThread) Thread.currentThread();
        while (!self.stopRequested) {
            if (self.isRunning()) {
                ContentValues appointment = AppointmentQuery.getById(timer.baseTime, activity, dbHelper);
                if (appointment == null || appointment.size() == 0) {
                    handler.post(new HideRunnable(this));
                } else {
                    handler.post(new UpdateTimeRunnable(this, appointment));
                }
            } else {
                handler.post(new ResetIconRunnable(this));
            }
            // An interrupt from stopUpdater ends the sleep early and is swallowed, so the loop
            // re-checks the stop flag at once.
            try {
                Thread.sleep(1000);
            } catch (Exception ignored) {
            }
        }
    }
}
