/*
 * Delegates to AppointmentNotifier.rescheduleAll with the caller's context and database helper,
 * and keeps no state of its own.
 */
package app.sms.reminder;

import android.content.Context;

import app.absence.AppointmentNotifier;
import app.absence.DatabaseHelper;

/**
 * Called after appointments change: the reminder alarms set for the old data no longer hold, so
 * they are cancelled or set again from the database.
 */
public class CacheInvalidator {

    public void invalidate(Context context, DatabaseHelper dbHelper) {
        AppointmentNotifier.rescheduleAll(context, dbHelper);
    }
}
