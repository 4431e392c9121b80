/*
 * Keeps two tables in an in-memory SQLite database made in onCreate, plus a view that gives each
 * data row the name from its raw contact's structured-name row. Queries on the raw contacts URI
 * read that table; every other URI reads the view, and the phone URI is also limited to phone
 * rows. Inserts set contact_id to the raw id plus 100, update always targets data rows, and delete
 * applies one selection to both tables.
 */
package app.absence;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The phone's contacts for the tests (Robolectric has no contacts provider): raw contacts and
 * their data rows in memory, each data row carrying its contact's id and display name. A contact
 * id is its raw contact id + 100.
 */
public class PhoneContactsFake extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so each provider instance starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_type TEXT, account_name TEXT, aggregation_mode INTEGER)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                + " contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT)");
        // display_name is data1 of the raw contact's structured-name row. A raw contact without
        // such a row gives null, and with several rows the subquery takes the first it finds.
        db.execSQL("CREATE VIEW data_view AS SELECT data.*, (SELECT n.data1 FROM data n WHERE"
                + " n.raw_contact_id = data.raw_contact_id AND n.mimetype = '"
                + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "') AS display_name FROM data");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
            // The caller's selection is wrapped in parentheses so that an OR inside it cannot
            // escape the mimetype condition.
            selection = "mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'"
                    + (selection == null ? "" : " AND (" + selection + ")");
        }
        return db.query(uri.equals(ContactsContract.RawContacts.CONTENT_URI) ? "raw_contacts" : "data_view",
                projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
            long id = db.insert("raw_contacts", null, values);
            // Example: the first raw contact gets _id 1 and contact_id 101; the id is passed as a
            // bound argument.
            db.execSQL("UPDATE raw_contacts SET contact_id = _id + 100 WHERE _id = ?", new Object[]{id});
            return ContentUris.withAppendedId(uri, id);
        }
        // Data rows must carry raw_contact_id: without it getAsLong returns null, and unboxing
        // that throws NullPointerException.
        values.put("contact_id", values.getAsLong("raw_contact_id") + 100);
        return ContentUris.withAppendedId(uri, db.insert("data", null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("data", values, selection, args);
    }

    /** Deletes raw contacts (with their data rows) by a selection on contact_id. */
    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // The selection must name only columns both tables have, such as contact_id. Data rows are
        // deleted first, and only the count of deleted raw contacts is returned.
        db.delete("data", selection, args);
        return db.delete("raw_contacts", selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
