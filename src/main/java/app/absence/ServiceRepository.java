/*
 * Looks up service rows in the table named by the tbl_rsrc_affiliates resource, delegating all SQL
 * to DatabaseHelper. Both methods take the caller's helper and leave opening and closing it to the
 * caller.
 */
package app.absence;

import android.content.ContentValues;
import android.content.Context;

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
        // Null selection and arguments mean every row is returned, and the "_id" argument orders
        // them by row id.
        return dbHelper.queryEntries(context.getString(R.string.tbl_rsrc_affiliates), null, null, "_id", null);
    }

    /**
     * Every column of one service, or null when there is no such service.
     */
    public static ContentValues getService(long id, Context context, DatabaseHelper dbHelper) {
        // Looks the row up by its id in the same table that getAllServices reads.
        return dbHelper.getRow(context.getString(R.string.tbl_rsrc_affiliates), id);
    }
}
