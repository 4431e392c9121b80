/*
 * Reads and writes rows of the history table named by TBL_HISTORY. Single records go through
 * DatabaseHelper's row helpers by _id. getTimeline uses the history-persons table to pick one
 * customer's records and returns light TimelineItem entries that hold only the id, the closing
 * time and a detail flag.
 */
package app.absence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import app.timeline.rsv.TimelineItem;
import gmin.app.reservations.dds2.free.R;

/**
 * The history table: the records written when a task or a reservation is closed, shown in a
 * customer's timeline.
 */
public class RsvRecords {

    /**
     * Returns every column of the record, or null when there is no such record.
     */
    public static ContentValues getRecord(long id, Context context, DatabaseHelper dbHelper) {
        return dbHelper.getRow(context.getString(R.string.TBL_HISTORY), id);
    }

    public static void updateRecord(long id, ContentValues values, Context context, DatabaseHelper dbHelper) {
        dbHelper.updateRow(context.getString(R.string.TBL_HISTORY), id, values);
    }

    public static long insert(ContentValues values, Context context, DatabaseHelper dbHelper) {
        // Returns the new row id, or -1 when the insert fails.
        return dbHelper.getWritableDatabase().insert(context.getString(R.string.TBL_HISTORY), null, values);
    }

    /**
     * Lists the records of one customer, the latest closing first; personId -1 lists all
     * records. A record with a start time came from a reservation and is shown in detail.
     */
    public static ArrayList<TimelineItem> getTimeline(long personId, Context context, DatabaseHelper dbHelper) {
        String timeCol = context.getString(R.string.coli_destime);
        String startCol = context.getString(R.string.coli_stime);
        String selection = null;
        String[] args = null;
        if (personId != -1) {
            // Selects the history rows whose _id appears as COL_HP_HIST in a TBL_HIST_PERSONS row
            // for this person; IN lists such a record only once even when the customer is linked
            // to it twice.
            selection = "_id IN (SELECT " + context.getString(R.string.COL_HP_HIST)
                    + " FROM " + context.getString(R.string.TBL_HIST_PERSONS)
                    + " WHERE " + context.getString(R.string.COL_HP_PERSON) + " = ?)";
            args = new String[]{String.valueOf(personId)};
        }
        ArrayList<TimelineItem> items = new ArrayList<TimelineItem>();
        // Reads only three columns, in the order the TimelineItem constructor takes them: _id,
        // closing time (coli_destime) and start time (coli_stime). Rows are sorted on coli_destime
        // descending, so the newest closing comes first.
        Cursor cursor = dbHelper.getReadableDatabase().query(context.getString(R.string.TBL_HISTORY),
                new String[]{"_id", timeCol, startCol}, selection, args, null, null, timeCol + " DESC");
        while (cursor.moveToNext())
            items.add(new TimelineItem(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2) != -1));
        cursor.close();
        return items;
    }
}
