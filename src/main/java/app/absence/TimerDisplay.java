/*
 * Shows how long an appointment's timer has run in a text view, with an icon that marks whether it
 * is counting. refresh looks the appointment up by baseTime, draws it once, and starts a
 * TickThread whose UpdateTask re-reads it every second and posts redraws through the handler. Both
 * paths end in showTime and updateIcon. stopUpdater ends the worker, and a later refresh creates a
 * fresh one.
 */
package app.absence;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;

public class TimerDisplay {

    /**
     * Id used to look up the appointment; the worker reads it on every pass, so changing it
     * retargets the running timer.
     */
    long baseTime;
    boolean showEmpty;
    TickThread updater;


    /**
     * Without a matching appointment no worker is created; a later refresh creates it instead.
     */
    public TimerDisplay(Activity context, DatabaseHelper db, Handler h, ImageView icon, TextView timerText, long baseTime, boolean showEmpty) {
        this.baseTime = baseTime;
        this.showEmpty = showEmpty;
        ContentValues appointment = AppointmentQuery.getById(baseTime, context, db);
        if (appointment == null || appointment.size() == 0) {
            return;
        }
        this.startUpdater(context, db, h, icon, timerText);
        this.refresh(context, db, h, icon, timerText, baseTime, showEmpty);
    }

    private void startUpdater(Activity context, DatabaseHelper db, Handler h, ImageView icon, TextView timerText) {
        updater = new TickThread(new UpdateTask(this, context, db, h, timerText, icon));
    }

    /**
     * A null icon also skips the text color; isUpdating picks the visible color and filled icon,
     * otherwise the hidden color and outline icon.
     */
    final void updateIcon(Activity context, ImageView icon, TextView timerText, boolean isUpdating) {
        if (icon == null) return;
        if (!isUpdating) {
            timerText.setTextColor(ThemeHelper.resolveColor(context, R.attr.mycontacts_hidden));
            icon.setImageResource(R.drawable.ic_outline_access_time);
        } else {
            timerText.setTextColor(ThemeHelper.resolveColor(context, R.attr.mycontacts_visible));
            icon.setImageResource(R.drawable.ic_access_time_24px);
        }
    }

    /**
     * Elapsed ms is the stored base plus, while counting, the time since lastActionTime; e.g.
     * 125,000 ms shows as " 2 : 05", since days and hours are left out when zero.
     */
    final void showTime(Activity context, TextView timerText, long lastActionTime, long queryBaseTime) {
        long currentBaseTime = queryBaseTime;
        if (lastActionTime > 0) {
            currentBaseTime += (System.currentTimeMillis() - lastActionTime);
        }
        // time difference is currentBaseTime in ms
        int days = (int) (currentBaseTime / (1000 * 60 * 60 * 24));
        String time = "";
        if (days > 0) {
            time += days + " : ";
        }
        int hours = (int) (currentBaseTime / (1000 * 60 * 60));
        // Hours show whenever days did, so 1 day and 1 h reads "1 : 1 : ..."; the modulo keeps
        // them in 0-23 once days take the rest.
        if (!time.isEmpty() || hours > 0) {
            hours = (int) (currentBaseTime / (1000 * 60 * 60)) % 24;
            time += String.format("%d", hours) + " : ";
        }
        int minutes = (int) (currentBaseTime / (1000 * 60)) % 60;
        time += String.format("%2d", minutes);
        int seconds = (int) (currentBaseTime / 1000) % 60;
        time = time + " : " + String.format("%02d", seconds);

        // Only a timer never started and with no stored time counts as empty; showEmpty then picks
        // a placeholder or hides the view.
        boolean timerIsZero = (lastActionTime == 0 && queryBaseTime == 0);
        if (timerIsZero) {
            if (showEmpty) {
                timerText.setText("- : -");
                timerText.setVisibility(View.VISIBLE);
            } else {
                timerText.setVisibility(View.GONE);
            }
        } else {
            timerText.setText(time);
            timerText.setVisibility(View.VISIBLE);
        }
        if (lastActionTime > 0) {
            timerText.startAnimation(AnimationUtils.loadAnimation(context, R.anim.blink));
        } else {
            timerText.clearAnimation();
        }
        boolean ping = NetworkChecker.isAdFree(context);
        // The free version: when running without the ad-free purchase and past 5 minutes
        // (300,000 ms), this text overrides what was just set.
        if (!ping && lastActionTime > 0 && currentBaseTime > 1000 * 60 * 5) {
            timerText.clearAnimation();
            timerText.setText(context.getString(R.string.connection_not_possible));
        }
    }

    /**
     * Worker thread carrying its own stop and running flags, which UpdateTask reads from the
     * current thread each pass.
     */
    class TickThread extends Thread {

        // set to end the update loop
        boolean stopRequested = false;
        // whether the timer is currently counting
        private boolean running = false;

        TickThread(Runnable task) {
            super(task);
        }

        public boolean isRunning() {
            return running;
        }

        public void setStopRequested(boolean stopRequested) {
            this.stopRequested = stopRequested;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }
    }

    /**
     * The stop flag ends the worker loop, which checks its own thread's flag each pass, and the
     * interrupt wakes its sleep.
     */
    public void stopUpdater() {
        // A thread that was never started is not alive, so it is kept and reused by the next
        // refresh.
        if (updater != null && updater.isAlive()) {
            updater.setStopRequested(true);
            updater.interrupt();
            updater = null;
        }
    }

    /**
     * Redraws once, then sets the worker's running flag from whether the appointment has a start
     * time and matches the icon to it.
     */
    public void refresh(Activity context, DatabaseHelper databaseHelper, Handler h, ImageView icon, TextView timerText, long baseTime, boolean showEmpty) {
        this.baseTime = baseTime;
        this.showEmpty = showEmpty;
        ContentValues appointment = AppointmentQuery.getById(baseTime, context, databaseHelper);
        if (appointment == null || appointment.size() == 0) {
            return;
        }
        showTime(context, timerText, appointment.getAsLong(context.getString(R.string.start_actual_time)),
                appointment.getAsLong(context.getString(R.string.basetime)));
        if (updater == null) {
            startUpdater(context, databaseHelper, h, icon, timerText);
        }
        if (appointment.getAsLong(context.getString(R.string.start_actual_time)) > 0) {
            updater.setRunning(true);
            // start on an already started thread throws IllegalThreadStateException, which is
            // swallowed so repeated refreshes keep the one worker going.
            try {
                updater.start();
            } catch (Exception ignored) {
            }
        } else {
            // The worker keeps looping but only posts icon resets until running is set again.
            updater.setRunning(false);
        }
        updateIcon(context, icon, timerText, updater.isRunning());
    }

    public void setBaseTime(long baseTime) {
        this.baseTime = baseTime;
    }
}
