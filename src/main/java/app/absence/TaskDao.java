/*
 * Wraps the tasks table, whose name comes from a string resource, for single-row access and for
 * the to-do list. Single-row reads, updates and deletes go through DatabaseHelper's row methods,
 * while insert and the list query use the SQLite database directly. getEntries turns rows into
 * ScheduleEntry objects of id, linked reservation index and due time.
 */
package app.absence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import app.tasks.list.ScheduleEntry;
import gmin.app.reservations.dds2.free.R;

/**
 * The to-do tasks table: one task by id, insert, update, delete, and the list shown by the to-do
 * screen.
 */
public class TaskDao {

    /**
     * Returns every column of the task, or null when there is no such task.
     */
    public static ContentValues getTask(long id, Context context, DatabaseHelper dbHelper) {
        return dbHelper.getRow(context.getString(R.string.TBL_TASKS), id);
    }

    public static long insertTask(ContentValues values, Context context, DatabaseHelper dbHelper) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return dbHelper.getWritableDatabase().insert(context.getString(R.string.TBL_TASKS), null, values);
    }

    public static void updateTask(long id, ContentValues values, Context context, DatabaseHelper dbHelper) {
        dbHelper.updateRow(context.getString(R.string.TBL_TASKS), id, values);
    }

    public static void deleteTask(long id, Context context, DatabaseHelper dbHelper) {
        dbHelper.deleteRow(context.getString(R.string.TBL_TASKS), id);
    }

    /**
     * Lists the tasks by due time. appntFilter 1 keeps the tasks linked to a reservation, 2 the
     * plain tasks, any other value all of them.
     */
    public static ArrayList<ScheduleEntry> getEntries(int appntFilter, Context context, DatabaseHelper dbHelper) {
        String entryCol = context.getString(R.string._rsrvtn_index);
        String dueCol = context.getString(R.string.key_t_due_date);
        String selection = null;
        String[] args = null;
        // A reservation index of -1 marks a task with no reservation, so filter 1 drops those rows
        // and filter 2 keeps only them. Filter 0, for example, leaves selection and args null and
        // lists every task.
        if (appntFilter == 1) {
            selection = entryCol + " != ?";
            args = new String[]{"-1"};
        } else if (appntFilter == 2) {
            selection = entryCol + " = ?";
            args = new String[]{"-1"};
        }
        ArrayList<ScheduleEntry> entries = new ArrayList<ScheduleEntry>();
        // The column order fixes the cursor indices read below: 0 is the id, 1 the reservation
        // index and 2 the due time. Rows come back ascending by the due column.
        Cursor cursor = dbHelper.getReadableDatabase().query(context.getString(R.string.TBL_TASKS),
                new String[]{"_id", entryCol, dueCol}, selection, args, null, null, dueCol);
        while (cursor.moveToNext())
            entries.add(new ScheduleEntry(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2)));
        cursor.close();
        return entries;
    }
}
