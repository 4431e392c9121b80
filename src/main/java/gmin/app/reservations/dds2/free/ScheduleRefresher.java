/*
 * Redraws the schedule for the date a ScheduleDayListener holds: drawServiceColumns rebuilds the
 * service column first, and the map it returns goes to refreshSchedule as the cache.
 */
package gmin.app.reservations.dds2.free;

import java.util.HashMap;

class ScheduleRefresher implements Runnable {
    final ScheduleDayListener listener;

    ScheduleRefresher(ScheduleDayListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        ScheduleDayListener l = listener;
        HashMap cache = ScheduleGrid.drawServiceColumns(l.activity, l.helper, l.storage, l.handler, l.filterId);
        ScheduleGrid.refreshSchedule(l.activity, l.helper, l.storage, l.handler, l.year, l.month, l.day, cache, l.filterId);
    }
}
