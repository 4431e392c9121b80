/*
 * Builds SQL selections over the reservations table and returns rows as AbsenceEntry lists or
 * single ContentValues, with helpers that parse id and service lists and format prices. Every list
 * query starts from rangeSelection, which adds the placed or unplaced condition and the time
 * overlap; the caller then appends employee, service or text conditions. The args list is filled
 * in the same order as the ? marks, so each condition must add its argument right after its text.
 * Results are always ordered by start time, then _id, and every end is computed as start plus
 * duration.
 */
package app.absence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import app.model.ServiceSelection;
import gmin.app.reservations.dds2.free.R;

/**
 * The reservations table. An appointment is placed on the grid unless its lock column holds
 * myBase_lock_UNLOCKED, which keeps it in the strip of unplaced appointments. In the list queries
 * -9999 stands for any employee or service and -1 for an open end of the time range. Arguments
 * compared with a sum of columns are CAST: Android binds them as text, and text never compares
 * as a number with an expression.
 */
public class AppointmentQuery {

    /** What checkConflict returns when the slot is free. */
    public static final long CONFLICT_NONE = -1;

    /**
     * Every column of one appointment, or null when there is no such appointment.
     */
    public static ContentValues getById(long id, Context context, DatabaseHelper dbHelper) {
        return dbHelper.getRow(context.getString(R.string.dex_table), id);
    }

    public static long insert(ContentValues values, Context context, DatabaseHelper dbHelper) {
        return dbHelper.getWritableDatabase().insert(context.getString(R.string.dex_table), null, values);
    }

    public static void update(long id, ContentValues values, Context context, DatabaseHelper dbHelper) {
        dbHelper.updateRow(context.getString(R.string.dex_table), id, values);
    }

    public static void deleteAppointment(long id, Context context, DatabaseHelper dbHelper) {
        dbHelper.deleteRow(context.getString(R.string.dex_table), id);
    }

    /**
     * Looks for another placed appointment of the same service that overlaps [start, end). With an
     * employee (not -1) only that employee's appointments count. Returns the id of the first one
     * found, or CONFLICT_NONE.
     */
    public static long checkConflict(Context context, DatabaseHelper dbHelper, long appointmentId, long start, long end,
                                     long serviceId, long employeeId) {
        String startCol = context.getString(R.string.appointment_start);
        // The overlap test is half-open. An existing 10:00–11:00 checked against a new 11:00–12:00
        // gives 10:00 < 12:00 true but 11:00 > 11:00 false, so appointments that only touch do not
        // conflict.
        String selection = "_id <> ? AND " + lockColumn(context) + " <> ? AND " + context.getString(R.string.appointment_service) + " = ?"
                + " AND " + startCol + " < ? AND " + startCol + " + " + context.getString(R.string.appointment_durationMillis) + " > CAST(? AS INTEGER)";
        ArrayList<String> args = new ArrayList<String>();
        // The args follow the order of the ? marks: own id, lock value, service, end, start. The
        // _id <> ? test stops the appointment being edited from matching its own row.
        args.add(String.valueOf(appointmentId));
        args.add(unlocked(context));
        args.add(String.valueOf(serviceId));
        args.add(String.valueOf(end));
        args.add(String.valueOf(start));
        // The employee condition comes last, so its argument is appended after start and stays
        // aligned with its ? mark.
        if (employeeId != -1) {
            selection += " AND " + context.getString(R.string.appointment_employee) + " = ?";
            args.add(String.valueOf(employeeId));
        }
        // Limit "1" stops at the first overlapping row; with no ORDER BY, which overlapping row is
        // returned is not fixed.
        Cursor cursor = dbHelper.getReadableDatabase().query(context.getString(R.string.dex_table), new String[]{"_id"},
                selection, args.toArray(new String[0]), null, null, null, "1");
        long conflict = CONFLICT_NONE;
        if (cursor.moveToFirst()) {
            conflict = cursor.getLong(0);
        }
        cursor.close();
        return conflict;
    }

    /**
     * The placed (or, with placed false, the unplaced) appointments of an employee and a service
     * that overlap [from, to], by start time. A service of -1 (none chosen on the search screen)
     * also means any service. A limit of 0 or less means no limit.
     */
    public static ArrayList<AbsenceEntry> queryAppointments(boolean placed, long employeeId, long serviceId, Context context,
                                                            DatabaseHelper dbHelper, long from, long to, int limit) {
        ArrayList<String> args = new ArrayList<String>();
        // rangeSelection has already put its arguments into args, matching the ? marks it wrote
        // before the conditions added below.
        String selection = rangeSelection(placed, context, from, to, args);
        if (employeeId != -9999) {
            selection += " AND " + context.getString(R.string.appointment_employee) + " = ?";
            args.add(String.valueOf(employeeId));
        }
        // -1 counts as any service here, but not as any employee: employee -1 adds a condition
        // that matches only employee id -1.
        if (serviceId != -9999 && serviceId != -1) {
            selection += " AND " + context.getString(R.string.appointment_service) + " = ?";
            args.add(String.valueOf(serviceId));
        }
        return query(context, dbHelper, selection, args, limit > 0 ? String.valueOf(limit) : null);
    }

    /**
     * Like queryAppointments, for the appointments whose title or notes contain text. The caller
     * has already escaped % and _ with a backslash.
     */
    public static ArrayList<AbsenceEntry> searchAppointments(boolean placed, Context context, DatabaseHelper dbHelper,
                                                             long from, long to, String text) {
        ArrayList<String> args = new ArrayList<String>();
        String selection = rangeSelection(placed, context, from, to, args);
        // The caller's text goes only into the bound argument, never into the SQL itself; "50%"
        // escaped as "50\%" matches a literal percent sign anywhere in the field.
        String pattern = "%" + text + "%";
        // The Java "\\" is a single backslash in the SQL, the same escape character the caller
        // used. Each of the three LIKEs has its own ?, so the pattern is added three times.
        selection += " AND (" + context.getString(R.string.dex_title) + " LIKE ? ESCAPE '\\' OR "
                + context.getString(R.string.appointment_text) + " LIKE ? ESCAPE '\\' OR "
                + context.getString(R.string.appointment_footer) + " LIKE ? ESCAPE '\\')";
        args.add(pattern);
        args.add(pattern);
        args.add(pattern);
        return query(context, dbHelper, selection, args, null);
    }

    /**
     * Bit 1 when any of the customers in the id list has a phone number, bit 2 when any has an
     * e-mail address (values shorter than 4 characters do not count).
     */
    public static int getContactFlags(String customerIds, Context context, DatabaseHelper dbHelper) {
        int flags = 0;
        String phoneCol = context.getString(R.string.CustomerPhone);
        String mailCol = context.getString(R.string.CustomerEmail);
        // Each id runs its own query and ORs its bits into flags, so one customer with a phone and
        // another with an e-mail give 3; ids missing from the table add nothing.
        for (Long id : parseIds(customerIds)) {
            Cursor cursor = dbHelper.getReadableDatabase().query(context.getString(R.string.tbl_nm_person_crd),
                    new String[]{phoneCol, mailCol}, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
            if (cursor.moveToFirst()) {
                if (cursor.getString(0) != null && cursor.getString(0).trim().length() >= 4) {
                    flags |= 1;
                }
                if (cursor.getString(1) != null && cursor.getString(1).trim().length() >= 4) {
                    flags |= 2;
                }
            }
            cursor.close();
        }
        return flags;
    }

    /**
     * Deletes the appointments that ended more than days days ago. A negative days keeps all.
     */
    public static void purgeOld(Context context, DatabaseHelper dbHelper, int days) {
        if (days < 0) {
            return;
        }
        // The L literal widens days to long before the multiplication: 30 days is 2,592,000,000
        // ms, more than an int can hold. A days of 0 deletes every appointment that ended before
        // now.
        long limit = System.currentTimeMillis() - days * 86400000L;
        // An appointment is kept while its end is at or after the limit; this is the same start
        // plus duration end that the range queries use.
        dbHelper.getWritableDatabase().delete(context.getString(R.string.dex_table),
                context.getString(R.string.appointment_start) + " + " + context.getString(R.string.appointment_durationMillis) + " < CAST(? AS INTEGER)",
                new String[]{String.valueOf(limit)});
    }

    /**
     * The ids of a comma-separated list such as "12,40"; blanks and non-numbers are skipped.
     */
    public static ArrayList<Long> parseIds(String ids) {
        ArrayList<Long> list = new ArrayList<Long>();
        if (ids == null) {
            return list;
        }
        // split drops trailing empty parts, and empty or non-numeric parts fail to parse, so "12,
        // x,,40" gives 12 and 40, and "" gives an empty list.
        for (String part : ids.split(",")) {
            try {
                list.add(Long.parseLong(part.trim()));
            } catch (NumberFormatException ignored) {
            }
        }
        return list;
    }

    /**
     * The entries of a service selection "id:quantity:price,...". A missing price is -1; entries
     * that do not parse are skipped.
     */
    public static ArrayList<ServiceSelection> parseServiceSelection(String selection) {
        ArrayList<ServiceSelection> list = new ArrayList<ServiceSelection>();
        if (selection == null) {
            return list;
        }
        for (String entry : selection.split(",")) {
            // "3:2:9.5, 7:1" gives service 3 with quantity 2 and price 9.5, then service 7 with
            // quantity 1 and price -1. "5" has only one part and is skipped, and parts after the
            // third are ignored.
            String[] parts = entry.trim().split(":");
            if (parts.length < 2) {
                continue;
            }
            // A bad number drops only its own entry, so "a:1" is skipped while the other entries
            // still parse.
            try {
                double price = parts.length > 2 ? Double.parseDouble(parts[2]) : -1;
                list.add(new ServiceSelection(Long.parseLong(parts[0]), Integer.parseInt(parts[1]), price));
            } catch (NumberFormatException ignored) {
            }
        }
        return list;
    }

    /**
     * The price of an appointment: "tot" the price, "dsc" the discount, "txt" both as text with
     * the appointment's currency. An unknown id gives zeros and an empty text.
     */
    public static ContentValues getPriceSummary(long id, Context context, DatabaseHelper dbHelper) {
        ContentValues summary = new ContentValues();
        ContentValues appointment = getById(id, context, dbHelper);
        double total = 0;
        double discount = 0;
        String text = "";
        if (appointment != null) {
            total = appointment.getAsDouble(context.getString(R.string.appointment_credit));
            discount = appointment.getAsDouble(context.getString(R.string.appointment_rabate));
            String currency = appointment.getAsString(context.getString(R.string.appointment_currency));
            // A blank currency adds nothing; otherwise it gets a leading space. Total 120,
            // discount 10 and currency "EUR" give format(120) + " EUR", then a new line with the
            // discount label, format(10) and " EUR".
            currency = currency == null || currency.trim().isEmpty() ? "" : " " + currency.trim();
            text = ClosingCommentLoader.format(total) + currency;
            // A zero discount leaves out the second line, while "dsc" is still put as 0.
            if (discount != 0) {
                text += "\n" + context.getString(R.string.msg_Discount_pc) + " " + ClosingCommentLoader.format(discount) + currency;
            }
        }
        summary.put("txt", text);
        summary.put("tot", total);
        summary.put("dsc", discount);
        return summary;
    }

    /**
     * One line per service of the appointment's selection: the service name and its priced
     * quantity, worked out with the appointment's duration and head counts.
     */
    public static String getAgentNames(long id, String selection, Context context, DatabaseHelper dbHelper) {
        ContentValues appointment = getById(id, context, dbHelper);
        if (appointment == null || selection == null || selection.isEmpty()) {
            return "";
        }
        // The selection string is priced using the appointment's duration in milliseconds and its
        // attendance and online attendance counts.
        ArrayList<ClosingRecord> records = new ClosingCommentLoader().computeClosingSums(context, dbHelper, selection,
                appointment.getAsLong(context.getString(R.string.appointment_durationMillis)),
                appointment.getAsInteger(context.getString(R.string.appointment_attendance)),
                appointment.getAsInteger(context.getString(R.string.appointment_attendance_online)));
        StringBuilder text = new StringBuilder();
        for (ClosingRecord record : records) {
            // Records labelled ClosingRecord.SUMMARY are skipped, so only the other records
            // produce lines.
            if (record.getLabel().equals(ClosingRecord.SUMMARY)) {
                continue;
            }
            if (text.length() > 0) {
                text.append("\n");
            }
            text.append(record.getLabel()).append("  ").append(record.getDetail());
        }
        return text.toString();
    }

    /**
     * True when time lies at or after the end (start plus duration) of the appointment.
     */
    public static boolean isEndOfEntry(long id, long time, Context context, DatabaseHelper dbHelper) {
        ContentValues appointment = getById(id, context, dbHelper);
        // Start 1000 with duration 500 ends at 1500, so time 1499 gives false and 1500 gives true;
        // an unknown id gives false.
        return appointment != null && time >= appointment.getAsLong(context.getString(R.string.appointment_start))
                + appointment.getAsLong(context.getString(R.string.appointment_durationMillis));
    }

    /**
     * True when the data holds appointments.
     */
    public static boolean hasAppointments(Context context, DatabaseHelper dbHelper) {
        // Limit "1" reads at most one _id, so the check stops at the first row instead of reading
        // the whole table.
        Cursor cursor = dbHelper.getReadableDatabase().query(context.getString(R.string.dex_table), new String[]{"_id"},
                null, null, null, null, null, "1");
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    /**
     * The placed-or-unplaced condition plus the overlap with [from, to]; -1 leaves that end open.
     */
    private static String rangeSelection(boolean placed, Context context, long from, long to, ArrayList<String> args) {
        String startCol = context.getString(R.string.appointment_start);
        // Placed rows have any lock value except UNLOCKED; unplaced rows have exactly UNLOCKED.
        String selection = lockColumn(context) + (placed ? " <> ?" : " = ?");
        args.add(unlocked(context));
        if (from != -1) {
            // This overlap is closed: a row that ends exactly at from, or starts exactly at to, is
            // included, unlike in checkConflict's half-open test.
            selection += " AND " + startCol + " + " + context.getString(R.string.appointment_durationMillis) + " >= CAST(? AS INTEGER)";
            args.add(String.valueOf(from));
        }
        if (to != -1) {
            selection += " AND " + startCol + " <= ?";
            args.add(String.valueOf(to));
        }
        return selection;
    }

    private static ArrayList<AbsenceEntry> query(Context context, DatabaseHelper dbHelper, String selection,
                                                 ArrayList<String> args, String limit) {
        return dbHelper.queryEntries(context.getString(R.string.dex_table), selection, args.toArray(new String[0]),
                context.getString(R.string.appointment_start) + ", _id", limit);
    }

    private static String lockColumn(Context context) {
        return context.getString(R.string.dds_myBase_lock_colname);
    }

    private static String unlocked(Context context) {
        // Selection arguments are strings, so the integer resource is turned into its decimal
        // text.
        return String.valueOf(context.getResources().getInteger(R.integer.myBase_lock_UNLOCKED));
    }
}
