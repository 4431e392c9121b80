/*
 * Click handler for one date button: it swaps the page type, makes its own date the selected one
 * and schedules a full redraw of the schedule.
 */
package gmin.app.reservations.dds2.free;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import app.absence.DatabaseHelper;
import app.absence.StorageManager;

import java.util.HashMap;

class ScheduleDayListener implements View.OnClickListener {

    final StorageManager storage;
    final Activity activity;
    final Handler handler;
    final DatabaseHelper helper;
    final int year, month, day, mode;
    final long filterId;
    final HashMap cache;

    ScheduleDayListener(int mode, StorageManager storage, Activity activity, int year, int month, int day, Handler handler, DatabaseHelper helper, long filterId, HashMap cache) {
        this.mode = mode;
        this.storage = storage;
        this.activity = activity;
        this.year = year;
        this.month = month;
        this.day = day;
        this.handler = handler;
        this.helper = helper;
        this.filterId = filterId;
        this.cache = cache;
    }

    @Override
    public void onClick(View v) {
        // Day view (1) switches to hour view for the clicked date, and hour view (0) switches back
        // to day view. The new type is stored before the date is selected.
        if (mode == 1) {
            storage.setValue(activity.getString(R.string.pref_pagetype_key), "0");
            ((CsAppMl22Activity) activity).setSelectedDate(year, month, day);
        } else if (mode == 0) {
            storage.setValue(activity.getString(R.string.pref_pagetype_key), "1");
            ((CsAppMl22Activity) activity).setSelectedDate(year, month, day);
        }
        // The redraw runs 50 ms later on the handler as a ScheduleRefresher, which reads this
        // listener's fields. Any other mode skips the swap but still redraws.
        handler.postDelayed(new ScheduleRefresher(this), 50L);
    }
}
