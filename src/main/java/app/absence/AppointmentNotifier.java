/*
 * Reads customer rows and turns reservations into AlarmManager alarms that start
 * AlarmAudioService. The reservation id of every alarm that is set is recorded in the "alarms"
 * preferences, and every cancel removes it. That record lets rescheduleAll cancel alarms whose
 * reservations no longer qualify or no longer exist. Alarm times come from AlarmOptions applied to
 * the reservation's alarm offset and start columns, and an alarm is set only when that time is
 * still in the future. Customer names and contact flags are read per id, with id lists parsed by
 * AppointmentQuery.parseIds.
 */
package app.absence;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashSet;

import gmin.app.reservations.dds2.free.R;
import gmin.app.reservations.dds2.free.rmd.AlarmAudioService;

/**
 * The customers table (the people taking part in a reservation), and the reminder alarms of the
 * reservations. A customer is shown as first name, a space and last name, the space only when the
 * first name is not empty.
 */
public class AppointmentNotifier {

    /**
     * Every column of one customer, or null when there is no such customer.
     */
    public static ContentValues getCustomer(long id, Context context, DatabaseHelper dbHelper) {
        return dbHelper.getRow(context.getString(R.string.tbl_nm_person_crd), id);
    }

    /**
     * All customers, ordered by last and first name.
     */
    public static ArrayList<AbsenceEntry> getCustomers(Context context, DatabaseHelper dbHelper) {
        // Both sort keys ignore case and the last name comes first, so two customers named Lee are
        // ordered by first name.
        return dbHelper.queryEntries(context.getString(R.string.tbl_nm_person_crd), null, null,
                context.getString(R.string.CustomerLastname) + " COLLATE NOCASE, "
                        + context.getString(R.string.CustomerFirstname) + " COLLATE NOCASE", null);
    }

    /**
     * One name field of a customer for the message templates: mode 0 the first name, 1 the last
     * name, 2 the display name. Gives "" for an unknown customer or mode.
     */
    public static String getField(Context context, DatabaseHelper dbHelper, long id, int mode) {
        ContentValues values = getCustomer(id, context, dbHelper);
        if (values == null) {
            return "";
        }
        String first = values.getAsString(context.getString(R.string.CustomerFirstname));
        String last = values.getAsString(context.getString(R.string.CustomerLastname));
        switch (mode) {
            case 0:
                return first;
            case 1:
                return last;
            case 2:
                // First "Ann" with last "Lee" gives "Ann Lee"; an empty first name gives just
                // "Lee", with no leading space.
                return first.isEmpty() ? last : first + " " + last;
            default:
                return "";
        }
    }

    /**
     * The display names of the customers in an id list such as "12,40", joined by ", ". Unknown
     * ids are left out.
     */
    public static String resolveText(Context context, DatabaseHelper dbHelper, String ids) {
        String text = "";
        for (Long id : AppointmentQuery.parseIds(ids)) {
            String name = getField(context, dbHelper, id, 2);
            // An unknown id gives "", which is skipped before any separator is added; "12,99,40"
            // with 99 unknown gives "Ann Lee, Bob Ray".
            if (name.isEmpty()) {
                continue;
            }
            if (!text.isEmpty()) {
                text += ", ";
            }
            text += name;
        }
        return text;
    }

    /**
     * Bit 1 when the customer has a phone number, bit 2 when it has an e-mail address (values
     * shorter than 4 characters do not count). 0 for an unknown customer.
     */
    public static int getContactActions(long id, Context context, DatabaseHelper dbHelper) {
        // The single id becomes a one-element id list, so the customer query and the 4-character
        // rule exist only in AppointmentQuery.
        return AppointmentQuery.getContactFlags(String.valueOf(id), context, dbHelper);
    }

    /**
     * Sets the alarm of every placed reservation that has not ended yet and whose alarm option
     * gives a time still to come, and cancels every other alarm set before (of reservations that
     * are gone, in the strip or without an alarm any more).
     */
    public static void rescheduleAll(Context context, DatabaseHelper dbHelper) {
        // Starts from every id that has an alarm recorded. Each reservation whose alarm is set
        // again is removed from this set, and whatever remains is cancelled.
        HashSet<String> stale = new HashSet<>(alarmIds(context).getAll().keySet());
        long now = System.currentTimeMillis();
        // placed true, any employee and service, starting from now with an open end and no limit:
        // this returns every placed reservation that ends at or after now.
        for (AbsenceEntry entry : AppointmentQuery.queryAppointments(true, -9999, -9999, context, dbHelper, now, -1, 0)) {
            long time = alarmTime(context, entry.getValues());
            // A time of -1 (no alarm), or one that has already passed, is not above now, so that
            // reservation stays in stale and its alarm is cancelled.
            if (time > now) {
                setAlarm(context, entry.getId(), time);
                stale.remove(String.valueOf(entry.getId()));
            }
        }
        for (String id : stale) {
            cancelAlarm(context, Long.parseLong(id));
        }
    }

    /**
     * Sets the alarm of one reservation again, or cancels it when the reservation is gone, is in
     * the strip of unplaced reservations, has no alarm option or its alarm time has passed.
     */
    public static void checkAlarm(Long id, Context context, DatabaseHelper dbHelper) {
        ContentValues values = AppointmentQuery.getById(id, context, dbHelper);
        long time = -1;
        // A missing reservation, or one in the strip (lock equal to UNLOCKED), keeps time at -1,
        // which the next check sends to cancelAlarm.
        if (values != null && values.getAsInteger(context.getString(R.string.dds_myBase_lock_colname))
                != context.getResources().getInteger(R.integer.myBase_lock_UNLOCKED)) {
            time = alarmTime(context, values);
        }
        if (time > System.currentTimeMillis()) {
            setAlarm(context, id, time);
        } else {
            cancelAlarm(context, id);
        }
    }

    /** Cancels the reservation's alarm and forgets its id. */
    private static void cancelAlarm(Context context, long id) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent(context, id));
        // apply writes the removal in the background; the in-memory preferences already lack the
        // id at the next read.
        alarmIds(context).edit().remove(String.valueOf(id)).apply();
    }

    /**
     * The alarm time the reservation's alarm option gives for its start, -1 for no alarm.
     */
    private static long alarmTime(Context context, ContentValues values) {
        return AlarmOptions.computeTriggerTime(values.getAsInteger(context.getString(R.string.conf_alarm_offset_colname)),
                values.getAsLong(context.getString(R.string.appointment_start)));
    }

    /**
     * An exact alarm where the system allows it, else an inexact one.
     */
    private static void setAlarm(Context context, long id, long time) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent intent = alarmIntent(context, id);
        // Android 12 and later refuse exact alarms without the permission, so those devices fall
        // back to an inexact alarm that still fires in idle mode. Android 6 to 11 get an exact
        // alarm that fires in idle mode, and older devices use setExact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, intent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, intent);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, intent);
        }
        // The id is recorded after every set, so a later rescheduleAll or checkAlarm can cancel
        // that alarm.
        alarmIds(context).edit().putBoolean(String.valueOf(id), true).apply();
    }

    /**
     * The ids of the reservations whose alarms are set, kept so that an alarm whose reservation
     * is gone can still be cancelled.
     */
    private static SharedPreferences alarmIds(Context context) {
        // "alarms" uses only its keys, the reservation ids; the stored boolean is never read here.
        return context.getSharedPreferences("alarms", Context.MODE_PRIVATE);
    }

    /**
     * The start of the reminder service for one reservation, with its id in the extra "id"; the
     * id is also the request code, so setting an alarm again replaces the earlier one.
     */
    private static PendingIntent alarmIntent(Context context, long id) {
        Intent intent = new Intent(context, AlarmAudioService.class);
        intent.putExtra("id", id);
        // FLAG_UPDATE_CURRENT lets a second alarm for the same id replace the extras of the first;
        // FLAG_IMMUTABLE stops other apps from filling in the intent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 on, the service is started as a foreground service, which the
            // platform requires for services started from the background.
            return PendingIntent.getForegroundService(context, (int) id, intent, flags);
        }
        return PendingIntent.getService(context, (int) id, intent, flags);
    }
}
