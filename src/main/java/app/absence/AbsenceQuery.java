/*
 * Reads and writes employee rows through DatabaseHelper and derives names and contact flags from
 * them. All name lookups go through displayName, which uses the short name or falls back to the
 * first and last name columns. getField and getName read one row by id, while getNameMap loads the
 * whole sorted list. Unknown ids give an empty string or 0, not null.
 */
package app.absence;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import gmin.app.reservations.dds2.free.R;

/**
 * The employees table: the staff that absences belong to and that the main screen can be
 * filtered by. An employee is shown by the short name, or by first and last name when the short
 * name is empty.
 */
public class AbsenceQuery {

    /**
     * Every column of one employee, or null when there is no such employee.
     */
    public static ContentValues getEmployee(long id, Context context, DatabaseHelper dbHelper) {
        return dbHelper.getRow(context.getString(R.string.tb_employees), id);
    }

    public static long insertEmployee(ContentValues values, Context context, DatabaseHelper dbHelper) {
        return dbHelper.getWritableDatabase().insert(context.getString(R.string.tb_employees), null, values);
    }

    public static void updateEmployee(long id, ContentValues values, Context context, DatabaseHelper dbHelper) {
        dbHelper.updateRow(context.getString(R.string.tb_employees), id, values);
    }

    public static void deleteEmployee(long id, Context context, DatabaseHelper dbHelper) {
        dbHelper.deleteRow(context.getString(R.string.tb_employees), id);
    }

    /**
     * All employees, ordered by short name, then last and first name.
     */
    public static ArrayList<AbsenceEntry> getEmployees(Context context, DatabaseHelper dbHelper) {
        // COLLATE NOCASE sorts "ann" and "Ann" together; the third key orders employees whose
        // short and last names are equal.
        return dbHelper.queryEntries(context.getString(R.string.tb_employees), null, null,
                context.getString(R.string.col_name) + " COLLATE NOCASE, "
                        + context.getString(R.string.col_last_name_staff) + " COLLATE NOCASE, "
                        + context.getString(R.string.col_prof_title_staff) + " COLLATE NOCASE", null);
    }

    /**
     * The display name of every employee by id.
     */
    public static HashMap<Long, String> getNameMap(Context context, DatabaseHelper dbHelper) {
        // A HashMap keeps no order, so the sorted order of getEmployees is lost here; callers look
        // names up by id.
        HashMap<Long, String> names = new HashMap<Long, String>();
        for (AbsenceEntry employee : getEmployees(context, dbHelper)) {
            names.put(employee.getId(), displayName(context, employee.getValues()));
        }
        return names;
    }

    /**
     * The display name of one employee, or "" when there is no such employee.
     */
    public static String getName(long id, Context context, DatabaseHelper dbHelper) {
        // Mode 2 goes through displayName, so this gives the same names as getNameMap.
        return getField(context, dbHelper, id, 2);
    }

    /**
     * One name field of an employee for the message templates: mode 0 the first name, 1 the last
     * name, 2 the display name. Gives "" for an unknown employee or mode.
     */
    public static String getField(Context context, DatabaseHelper dbHelper, long id, int mode) {
        // Each call reads the row again, even when the same employee was just asked for another
        // field.
        ContentValues values = getEmployee(id, context, dbHelper);
        if (values == null) {
            return "";
        }
        switch (mode) {
            case 0:
                return values.getAsString(context.getString(R.string.col_prof_title_staff));
            case 1:
                return values.getAsString(context.getString(R.string.col_last_name_staff));
            case 2:
                return displayName(context, values);
            default:
                return "";
        }
    }

    /**
     * Bit 1 when the employee has a phone number, bit 2 when it has an e-mail address (values
     * shorter than 4 characters do not count). 0 for an unknown employee.
     */
    public static int getContactFlags(long id, Context context, DatabaseHelper dbHelper) {
        ContentValues values = getEmployee(id, context, dbHelper);
        if (values == null) {
            return 0;
        }
        int flags = 0;
        // The value is trimmed first, so " 12 " (2 characters after trimming) sets no bit while
        // "5551234" sets bit 1; a phone and an e-mail together give 3.
        if (values.getAsString(context.getString(R.string.col_names_phone)).trim().length() >= 4) {
            flags |= 1;
        }
        if (values.getAsString(context.getString(R.string.col_employee_email)).trim().length() >= 4) {
            flags |= 2;
        }
        return flags;
    }

    /**
     * The short name, or else first and last name with a space between them when both are there.
     */
    private static String displayName(Context context, ContentValues values) {
        String name = values.getAsString(context.getString(R.string.col_name));
        // An empty short name falls through to the name columns: first "Ann" with last "Lee" gives
        // "Ann Lee".
        if (!name.isEmpty()) {
            return name;
        }
        String first = values.getAsString(context.getString(R.string.col_prof_title_staff));
        String last = values.getAsString(context.getString(R.string.col_last_name_staff));
        if (!first.isEmpty() && !last.isEmpty()) {
            return first + " " + last;
        }
        // When one of the two is empty, plain concatenation gives the other, so only last "Lee"
        // gives "Lee" and both empty give "".
        return first + last;
    }
}
