/*
 * Switches the timer's icon and text color back to the idle look on the handler's thread.
 */
package app.absence;

class ResetIconRunnable implements Runnable {
    final UpdateTask task;

    ResetIconRunnable(UpdateTask t) {
        task = t;
    }

    @Override
    public void run() {
        task.timer.updateIcon(task.activity, task.icon, task.text, false);
    }
}
