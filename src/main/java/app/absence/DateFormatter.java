/*
 * Turns Calendar values and millisecond lengths into display text for the app's screens. All date
 * and time text goes through format, so the output shows the calendar's own time zone. Durations
 * are split by splitDuration, and formatDuration reads the parts through the index constants.
 * joinDuration undoes splitDuration for whole minutes.
 */
package app.absence;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import gmin.app.reservations.dds2.free.R;

/**
 * Formats dates, times and durations in the device's locale and time format, and splits and
 * joins durations given in milliseconds.
 */
public class DateFormatter {

    /** Positions of the parts in the array returned by splitDuration. */
    public static final int dayIndex = 0;
    public static final int hourIndex = 1;
    public static final int minuteIndex = 2;

    /**
     * Lengths of a minute, an hour and a day in milliseconds, held as longs so products such as
     * days * DAY are computed in long arithmetic and do not overflow int.
     */
    private static final long MINUTE = 60L * 1000L;
    private static final long HOUR = 60L * MINUTE;
    private static final long DAY = 24L * HOUR;

    /** The date in the locale's medium style, e.g. "5 Jan 2024". */
    public static String formatDate(Context context, Calendar calendar) {
        return format(android.text.format.DateFormat.getMediumDateFormat(context), calendar);
    }

    /** The time of day in the device's 12 or 24 hour format. */
    public static String formatTime(Context context, Calendar calendar) {
        return format(android.text.format.DateFormat.getTimeFormat(context), calendar);
    }

    /** Whether the device shows times on a 24 hour clock. */
    public static boolean is24Hour(Context context) {
        return android.text.format.DateFormat.is24HourFormat(context);
    }

    /** The date followed by the time of day. */
    public static String formatDateTime(Context context, Calendar calendar) {
        return formatDate(context, calendar) + " " + formatTime(context, calendar);
    }

    /** The given hour and minute in the device's time format. */
    public static String formatHourMinute(Context context, int hour, int minute) {
        // Only the hour and minute are set; the date and the remaining fields stay at the current
        // moment.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return formatTime(context, calendar);
    }

    /** The full weekday name, e.g. "Monday". */
    public static String formatWeekday(Context context, Calendar calendar) {
        // Uses the default locale, not the context's formatters, so the name follows the JVM's
        // default language.
        return format(new SimpleDateFormat("EEEE", Locale.getDefault()), calendar);
    }

    /** A length in milliseconds as days, hours and minutes, e.g. "1 h 05 min" or "2 days 0 h 30 min". */
    public static String formatDuration(Context context, long millis) {
        int[] parts = splitDuration(millis);
        String text = "";
        // Days appear only when there is at least one; a count of 1 takes R.string.day and any
        // other count takes R.string.days.
        if (parts[dayIndex] > 0) {
            text = parts[dayIndex] + " " + context.getString(parts[dayIndex] == 1 ? R.string.day : R.string.days) + " ";
        }
        // The hour-minute format is used whenever days or hours are non-zero, so "1 day" still
        // shows its 0 hours; below one hour only minutes show. Example: 3,900,000 ms splits to {0,
        // 1, 5} and takes this branch with 1 and 5.
        if (parts[dayIndex] > 0 || parts[hourIndex] > 0) {
            return text + String.format(Locale.getDefault(), context.getString(R.string.duration_format_hm),
                    parts[hourIndex], parts[minuteIndex]);
        }
        return String.format(Locale.getDefault(), context.getString(R.string.duration_format_m), parts[minuteIndex]);
    }

    /** Splits a length in milliseconds into whole days, hours and minutes. */
    public static int[] splitDuration(long millis) {
        int[] parts = new int[3];
        // Worked: 93,900,000 ms gives 1 day with 7,500,000 ms left, which is 2 hours with 300,000
        // ms left, which is 5 minutes, so the result is {1, 2, 5}. Seconds and milliseconds are
        // dropped, not rounded, and a negative length gives parts of zero or less.
        parts[dayIndex] = (int) (millis / DAY);
        parts[hourIndex] = (int) (millis % DAY / HOUR);
        parts[minuteIndex] = (int) (millis % HOUR / MINUTE);
        return parts;
    }

    /** The length in milliseconds of the given days, hours and minutes. */
    public static long joinDuration(int days, int hours, int minutes) {
        // joinDuration(1, 2, 5) gives 93,900,000, which undoes the splitDuration example.
        return days * DAY + hours * HOUR + minutes * MINUTE;
    }

    /**
     * Rounds the calendar to the nearest multiple of step minutes and clears seconds and
     * milliseconds, e.g. 9:07 with step 15 gives 9:00 and 9:08 gives 9:15.
     */
    public static void roundToMinutes(Calendar calendar, int step) {
        int minute = calendar.get(Calendar.MINUTE);
        // Integer division rounds half up: 9:53 with step 15 gives (53 + 7) / 15 * 15 = 60. step
        // must be positive, since 0 throws ArithmeticException here.
        int rounded = (minute + step / 2) / step * step;
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Adding the difference instead of setting MINUTE lets a result of 60 roll the calendar
        // into the next hour, or into the next day at 23:53.
        calendar.add(Calendar.MINUTE, rounded - minute);
    }

    private static String format(DateFormat format, Calendar calendar) {
        // Aligns the formatter with the calendar's zone, so a calendar in another zone prints its
        // own wall-clock time. The formatter passed in is changed by this call.
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }
}
