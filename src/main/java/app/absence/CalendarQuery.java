/*
 * Reads the absences table for one employee within a time range, either as whole periods or split
 * into one entry per calendar day. getEntries builds on getPeriods, so the day list follows the
 * same overlap rule and order by start. Times are epoch milliseconds, and days are cut at local
 * midnight by Calendar.
 */
package app.absence;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;

import gmin.app.reservations.dds2.free.R;

/**
 * The employees' absence periods (from, to, reason).
 */
public class CalendarQuery {

    /**
     * One entry per day on which the employee is absent within [from, to]: "y", "m" (0-based) and
     * "d" of the day and "_id" of the absence. The days follow the absences' order by start.
     */
    public static ArrayList<ContentValues> getEntries(long employeeId, long from, long to, Context context,
                                                      DatabaseHelper dbHelper) {
        ArrayList<ContentValues> days = new ArrayList<ContentValues>();
        String startCol = context.getString(R.string.key_a_e_rec_date);
        String endCol = context.getString(R.string.key_a_e_end_date);
        for (ContentValues period : getPeriods(employeeId, from, to, context, dbHelper)) {
            Calendar day = Calendar.getInstance();
            // Starts at the later of the absence's start and from, then truncates to local
            // midnight, so the start's own day is counted even when the absence begins mid-day.
            day.setTimeInMillis(Math.max(period.getAsLong(startCol), from));
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            // Example: an absence from day 3 at 10:00 to day 5 at 09:00, fully inside the range,
            // starts at day 3 00:00 and gives days 3, 4 and 5, since day 5 00:00 is not after
            // 09:00.
            long last = Math.min(period.getAsLong(endCol), to);
            while (day.getTimeInMillis() <= last) {
                ContentValues entry = new ContentValues();
                entry.put("y", day.get(Calendar.YEAR));
                entry.put("m", day.get(Calendar.MONTH));
                entry.put("d", day.get(Calendar.DAY_OF_MONTH));
                entry.put("_id", period.getAsLong("_id"));
                days.add(entry);
                // Calendar.add moves by calendar day, so a daylight-saving change does not shift
                // the midnight boundary.
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
        return days;
    }

    /**
     * Every column of the employee's absences that overlap [from, to], by start.
     */
    public static ArrayList<ContentValues> getPeriods(long employeeId, long from, long to, Context context,
                                                      DatabaseHelper dbHelper) {
        String startCol = context.getString(R.string.key_a_e_rec_date);
        // Overlap means start <= to and end >= from: an absence from 5 to 10 overlaps the range 8
        // to 20, and one ending at 7 does not.
        return dbHelper.queryRows(context.getString(R.string.tbl_absences),
                context.getString(R.string.key_a_e_employee) + " = ? AND " + startCol + " <= ? AND "
                        + context.getString(R.string.key_a_e_end_date) + " >= ?",
                new String[]{String.valueOf(employeeId), String.valueOf(to), String.valueOf(from)}, startCol, null);
    }

    public static void deleteByEmployee(long employeeId, Context context, DatabaseHelper dbHelper) {
        // Removes every absence of the employee, whatever its dates.
        dbHelper.getWritableDatabase().delete(context.getString(R.string.tbl_absences),
                context.getString(R.string.key_a_e_employee) + " = ?", new String[]{String.valueOf(employeeId)});
    }
}
