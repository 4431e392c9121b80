/*
 * Opens the single reservations.db file and hands out its rows as ContentValues. A new file is
 * noticed in onCreate and filled by StorageManager.initDatabase when the first getWritableDatabase
 * or getReadableDatabase call returns, so every access path goes through those two overrides. The
 * read helpers getRow, queryRow, queryRows and queryEntries all end in one query whose rows are
 * copied by rowValues. updateRow and deleteRow match rows by _id. Callers pass the table names,
 * taken from string resources.
 */
package app.absence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The app's SQLite open helper. A new database file gets its tables, settings and demo rows from
 * StorageManager.initDatabase. That method opens helpers of its own, so it runs after the first
 * open has finished (the file then exists with version 1), never inside onCreate. The table
 * classes read, update and delete their rows through the row helpers here.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The file name in the app's databases folder; every helper built with a context of this app
     * opens this same file.
     */
    private static final String DATABASE_NAME = "reservations.db";
    /**
     * Stays 1 while onUpgrade is empty; a higher number would reach onUpgrade, which changes
     * nothing in the file.
     */
    private static final int DATABASE_VERSION = 1;

    private final Context context;
    /**
     * True only between onCreate and the end of the first open of a new file; createSchema reads
     * it and clears it.
     */
    private boolean created = false;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * Only notes that the file is new; the schema is written once the open is complete.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        created = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // The superclass open runs onCreate for a new file before it returns, so created is
        // already set when createSchema checks it. Both overrides are synchronized on this helper,
        // so two threads cannot both see the flag set and seed the file twice.
        SQLiteDatabase db = super.getWritableDatabase();
        createSchema();
        return db;
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        // Same order as getWritableDatabase: open first, then check the flag, so a new file is
        // seeded whichever getter is called first.
        SQLiteDatabase db = super.getReadableDatabase();
        createSchema();
        return db;
    }

    /**
     * Runs initDatabase on the first open of a new file. The flag is cleared first, so the helpers
     * initDatabase opens (which find the file existing) never start it again.
     */
    private void createSchema() {
        if (!created) {
            return;
        }
        created = false;
        // The argument is the default locale's region code, such as "FR", and is empty when the
        // locale names no region.
        new StorageManager(context).initDatabase(Locale.getDefault().getCountry());
    }

    /**
     * Every column of the row with this _id, or null when the table has no such row.
     */
    public ContentValues getRow(String table, long id) {
        // The id is bound as a string argument; SQLite applies the integer column's affinity in
        // the comparison, so id 7 matches the row whose _id is 7.
        return queryRow(table, "_id = ?", new String[]{String.valueOf(id)}, null);
    }

    /**
     * Every column of the first row the selection finds in this order, or null when it finds none.
     */
    public ContentValues queryRow(String table, String selection, String[] args, String orderBy) {
        // Limit "1" makes SQLite stop after the first match, so with an orderBy the row that order
        // puts first is returned.
        ArrayList<ContentValues> rows = queryRows(table, selection, args, orderBy, "1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Every column of the rows the selection finds, in this order; a null limit means no limit.
     */
    public ArrayList<ContentValues> queryRows(String table, String selection, String[] args, String orderBy,
                                              String limit) {
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        // A null column list reads every column; a null orderBy leaves the row order to SQLite.
        Cursor cursor = getReadableDatabase().query(table, null, selection, args, null, null, orderBy, limit);
        while (cursor.moveToNext()) {
            rows.add(rowValues(cursor));
        }
        cursor.close();
        return rows;
    }

    /**
     * The rows of queryRows, each with its _id.
     */
    public ArrayList<AbsenceEntry> queryEntries(String table, String selection, String[] args, String orderBy,
                                                String limit) {
        ArrayList<AbsenceEntry> entries = new ArrayList<AbsenceEntry>();
        for (ContentValues values : queryRows(table, selection, args, orderBy, limit)) {
            // Each table queried this way must have an _id column, since the entry's id is read
            // back from the copied values.
            entries.add(new AbsenceEntry(values.getAsLong("_id"), values));
        }
        return entries;
    }

    /**
     * Writes the given columns of the row with this _id.
     */
    public void updateRow(String table, long id, ContentValues values) {
        // Columns missing from values keep their stored contents; an id with no row changes
        // nothing.
        getWritableDatabase().update(table, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    public void deleteRow(String table, long id) {
        // Deletes nothing when no row has this id.
        getWritableDatabase().delete(table, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Copies the cursor's current row, each value with the type SQLite stored it with.
     */
    public static ContentValues rowValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            // The type is read for each value, not for the declared column, so one column can give
            // a Long in one row and a String in another.
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    values.put(name, cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    values.put(name, cursor.getDouble(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    values.put(name, cursor.getString(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    values.put(name, cursor.getBlob(i));
                    break;
                // Reached for FIELD_TYPE_NULL, so a SQL NULL becomes an explicit null entry and
                // the key is still present in the values.
                default:
                    values.putNull(name);
                    break;
            }
        }
        return values;
    }
}
