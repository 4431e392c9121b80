/*
 * Reads and writes the services table named by tbl_nm_services for the schedule grid. The full
 * list and the label list share one ordering, sort key then _id, so separators keep the same
 * sequence in both. getNameMap gives an unordered lookup from id to name.
 */
package app.absence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

import gmin.app.reservations.dds2.free.R;

/**
 * The services table: the rows of the schedule grid (services / resources, and the separator rows
 * that head each group).
 */
public class ServiceQuery {

    /**
     * Every row in grid order: by sort position, then by creation.
     */
    public static ArrayList<AbsenceEntry> getServices(Context context, DatabaseHelper dbHelper) {
        // _id breaks ties between equal sort keys, so rows with the same key come back in
        // ascending id order.
        return dbHelper.queryEntries(context.getString(R.string.tbl_nm_services), null, null,
                context.getString(R.string.srvc_colSortKey) + ", _id", null);
    }

    /**
     * Every column of one row, or null when there is no such row.
     */
    public static ContentValues getService(long id, Context context, DatabaseHelper dbHelper) {
        return dbHelper.getRow(context.getString(R.string.tbl_nm_services), id);
    }

    /**
     * The name of every row by its id.
     */
    public static HashMap<Long, String> getNameMap(Context context, DatabaseHelper dbHelper) {
        // A HashMap, so its iteration order says nothing about grid order; getServices gives that
        // order.
        HashMap<Long, String> names = new HashMap<Long, String>();
        Cursor cursor = dbHelper.getReadableDatabase().query(context.getString(R.string.tbl_nm_services),
                new String[]{"_id", context.getString(R.string.tag_tablecolumn_servicename_key)}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            names.put(cursor.getLong(0), cursor.getString(1));
        }
        cursor.close();
        return names;
    }

    /**
     * The separator rows as (id, name) pairs, in grid order: the group names the grid writes
     * across their rows.
     */
    public static ArrayList<Pair<Long, String>> getServiceLabels(Context context, DatabaseHelper dbHelper) {
        ArrayList<Pair<Long, String>> labels = new ArrayList<Pair<Long, String>>();
        // Separators are the rows whose servicedeadoff column equals 1; all other rows are left
        // out.
        Cursor cursor = dbHelper.getReadableDatabase().query(context.getString(R.string.tbl_nm_services),
                new String[]{"_id", context.getString(R.string.tag_tablecolumn_servicename_key)},
                context.getString(R.string.tag_tablecolumn_servicedeadoff_key) + " = ?", new String[]{"1"},
                null, null, context.getString(R.string.srvc_colSortKey) + ", _id");
        while (cursor.moveToNext()) {
            labels.add(new Pair<Long, String>(cursor.getLong(0), cursor.getString(1)));
        }
        cursor.close();
        return labels;
    }

    public static void updateEntry(long id, ContentValues values, Context context, DatabaseHelper dbHelper) {
        // Only the columns present in values change.
        dbHelper.updateRow(context.getString(R.string.tbl_nm_services), id, values);
    }

    /**
     * Adds a row and returns its id (-1 on failure).
     */
    public static long insertEntry(ContentValues values, Context context, DatabaseHelper dbHelper) {
        return dbHelper.getWritableDatabase().insert(context.getString(R.string.tbl_nm_services), null, values);
    }
}
