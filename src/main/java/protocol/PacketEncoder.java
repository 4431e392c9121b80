/*
 * Static helpers for outgoing data. putType and putLong fill a header array made by the caller,
 * which needs at least nine bytes, in place. tableNames lists the app's tables from sqlite_master,
 * and its result can be passed straight to encodeTables, which reads every row of those tables
 * into one JSON object. The header and the JSON are built separately.
 */
package protocol;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import app.absence.DatabaseHelper;

/**
 * Builds what the app sends to another device or server. A packet starts with a 9-byte header:
 * byte 0 the packet type, bytes 1-8 a long, high byte first (as DataInputStream.readLong reads
 * it). Table data travels as JSON: an object with one array of rows per table.
 */
public abstract class PacketEncoder {

    public static void putType(byte type, byte[] packet) {
        packet[0] = type;
    }

    public static void putLong(long value, byte[] packet) {
        // Fills bytes 8 down to 1, taking the low byte each round, so the highest byte lands at
        // index 1. Example: 258 (0x0102) leaves bytes 1-6 at 0, byte 7 at 1 and byte 8 at 2. An
        // array shorter than 9 throws ArrayIndexOutOfBoundsException.
        for (int i = 8; i >= 1; i--) {
            packet[i] = (byte) value;
            value >>>= 8;
        }
    }

    /**
     * The app's own tables in the database (not SQLite's or Android's bookkeeping tables).
     */
    public static ArrayList<String> tableNames(SQLiteDatabase db) {
        ArrayList<String> names = new ArrayList<String>();
        // In LIKE the underscore matches any one character and SQLite's LIKE ignores ASCII case.
        // So any name of "sqlite" plus at least one more character is left out, not only those
        // with an underscore.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE ? AND name <> ?",
                new String[]{"table", "sqlite_%", "android_metadata"});
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        return names;
    }

    /**
     * Every row of the tables, each row an object of column name to value.
     */
    public static JSONObject encodeTables(SQLiteDatabase db, ArrayList<String> tables) throws JSONException {
        JSONObject data = new JSONObject();
        for (String table : tables) {
            JSONArray rows = new JSONArray();
            Cursor cursor = db.query(table, null, null, null, null, null, null);
            while (cursor.moveToNext()) {
                // Nulls become JSONObject.NULL because put with a null value removes the key; this
                // way every column still appears in each row.
                ContentValues values = DatabaseHelper.rowValues(cursor);
                JSONObject row = new JSONObject();
                for (String column : values.keySet()) {
                    Object value = values.get(column);
                    row.put(column, value == null ? JSONObject.NULL : value);
                }
                rows.put(row);
            }
            cursor.close();
            data.put(table, rows);
        }
        return data;
    }
}
