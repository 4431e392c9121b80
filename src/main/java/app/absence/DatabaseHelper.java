package app.absence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

/**
 * The app's SQLite open helper. A new database file gets its tables, settings and demo rows from
 * StorageManager.initDatabase. That method opens helpers of its own, so it runs after the first
 * open has finished (the file then exists with version 1), never inside onCreate.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "reservations.db";
    private static final int DATABASE_VERSION = 1;

    private final Context context;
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
        SQLiteDatabase db = super.getWritableDatabase();
        createSchema();
        return db;
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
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
        new StorageManager(context).initDatabase(Locale.getDefault().getCountry());
    }

    /**
     * Copies the cursor's current row, each value with the type SQLite stored it with.
     */
    public static ContentValues rowValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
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
                default:
                    values.putNull(name);
                    break;
            }
        }
        return values;
    }
}
