package app.absence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import gmin.app.reservations.dds2.free.R;

/**
 * The rates table: the extra services a reservation can select, each with its pricing type,
 * per-person flag, active flag, label and price.
 */
public class ServiceRepository {

    /**
     * Every service of the table, in the order they were created.
     */
    public static ArrayList<AbsenceEntry> getAllServices(Context context, DatabaseHelper dbHelper) {
        ArrayList<AbsenceEntry> services = new ArrayList<AbsenceEntry>();
        Cursor cursor = dbHelper.getReadableDatabase().query(context.getString(R.string.tbl_rsrc_affiliates), null,
                null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            services.add(new AbsenceEntry(cursor.getLong(cursor.getColumnIndex("_id")), DatabaseHelper.rowValues(cursor)));
        }
        cursor.close();
        return services;
    }

    /**
     * Every column of one service, or null when there is no such service.
     */
    public static ContentValues getService(long id, Context context, DatabaseHelper dbHelper) {
        Cursor cursor = dbHelper.getReadableDatabase().query(context.getString(R.string.tbl_rsrc_affiliates), null,
                "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        ContentValues values = null;
        if (cursor.moveToFirst()) {
            values = DatabaseHelper.rowValues(cursor);
        }
        cursor.close();
        return values;
    }
}
