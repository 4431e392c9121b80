/*
 * Adds the price lines of history records to the table named by TBL_HIST_FILES.
 */
package app.absence;

import android.content.ContentValues;
import android.content.Context;

import gmin.app.reservations.dds2.free.R;

/**
 * The price lines of a history record, copied from the closed reservation.
 */
public class HistoryAttachmentsTable {

    /**
     * Returns the new row id, or -1 when SQLite rejects the row, which includes an empty values
     * set.
     */
    public static long insert(ContentValues values, Context context, DatabaseHelper dbHelper) {
        return dbHelper.getWritableDatabase().insert(context.getString(R.string.TBL_HIST_FILES), null, values);
    }
}
