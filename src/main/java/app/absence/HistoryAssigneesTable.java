/*
 * Adds the customer links of history records to the table named by TBL_HIST_PERSONS.
 */
package app.absence;

import android.content.ContentValues;
import android.content.Context;

import gmin.app.reservations.dds2.free.R;

/**
 * The customers of a history record, one row per customer.
 */
public class HistoryAssigneesTable {

    /**
     * Returns the new row id, or -1 when SQLite rejects the row, which includes an empty values
     * set.
     */
    public static long insert(ContentValues values, Context context, DatabaseHelper dbHelper) {
        return dbHelper.getWritableDatabase().insert(context.getString(R.string.TBL_HIST_PERSONS), null, values);
    }
}
