/*
 * Pairs a row id with its column values, as DatabaseHelper.queryEntries returns them; both are
 * fixed when the entry is constructed.
 */
package app.absence;

import android.content.ContentValues;

/**
 * One row read from a table: its _id and all of its column values.
 */
public class AbsenceEntry {

    private final long id;
    private final ContentValues values;

    public AbsenceEntry(long id, ContentValues values) {
        this.id = id;
        this.values = values;
    }

    public long getId() {
        return id;
    }

    public ContentValues getValues() {
        return values;
    }
}
