/*
 * Reads and writes rows of the photos table through DatabaseHelper, keyed by row _id or by the
 * owner column. An owner id of -1 marks photos taken before their customer exists: assignPhotos
 * moves them to the new customer, and deletePhotos with -1 discards them. Table and column names
 * come from string resources, so every method needs a Context.
 */
package app.absence;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

import gmin.app.reservations.dds2.free.R;

/**
 * The photos table: one row per photo file of a customer, with the owner's id and the file name.
 * Photos taken for a customer that is not saved yet belong to owner -1 until the customer is
 * inserted.
 */
public class AbsenceDatabase {

    /**
     * The photos of one owner, oldest first.
     */
    public static ArrayList<AbsenceEntry> getPhotos(long ownerId, Context context, DatabaseHelper dbHelper) {
        // Rows are ordered by _id, so they come back in insert order; the owner id is bound as
        // text.
        return dbHelper.queryEntries(context.getString(R.string.d39),
                context.getString(R.string.sid) + " = ?", new String[]{String.valueOf(ownerId)}, "_id", null);
    }

    /**
     * Every column of one photo, or null when there is no such photo.
     */
    public static ContentValues getPhoto(long id, Context context, DatabaseHelper dbHelper) {
        return dbHelper.getRow(context.getString(R.string.d39), id);
    }

    public static long insertPhoto(ContentValues values, Context context, DatabaseHelper dbHelper) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return dbHelper.getWritableDatabase().insert(context.getString(R.string.d39), null, values);
    }

    public static void updateRecord(long id, ContentValues values, Context context, DatabaseHelper dbHelper) {
        dbHelper.updateRow(context.getString(R.string.d39), id, values);
    }

    public static void deletePhoto(long id, Context context, DatabaseHelper dbHelper) {
        dbHelper.deleteRow(context.getString(R.string.d39), id);
    }

    /**
     * Gives the photos taken before the customer was saved (owner -1) to the new customer.
     */
    public static void assignPhotos(long userId, Context context, DatabaseHelper dbHelper) {
        ContentValues values = new ContentValues();
        values.put(context.getString(R.string.sid), userId);
        // Run this after the customer row is inserted, so that userId is its real id; every row
        // still at owner -1 takes that id.
        dbHelper.getWritableDatabase().update(context.getString(R.string.d39), values,
                context.getString(R.string.sid) + " = ?", new String[]{"-1"});
    }

    /**
     * Removes the photos of one owner, their files and their rows. With -1 it clears the photos
     * of a customer that was never saved.
     */
    public static void deletePhotos(long ownerId, Activity activity, DatabaseHelper dbHelper) {
        // The files are removed first, while this owner's rows are still in the table; the rows
        // are then deleted in one statement.
        AbsenceFileManager.deleteAllFiles(ownerId, activity, dbHelper);
        dbHelper.getWritableDatabase().delete(activity.getString(R.string.d39),
                activity.getString(R.string.sid) + " = ?", new String[]{String.valueOf(ownerId)});
    }
}
