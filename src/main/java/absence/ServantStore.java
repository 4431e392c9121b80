/*
 * Wraps three category lookups of ColorMapLoader. Each one creates a DatabaseHelper, runs one
 * query and closes the helper before returning, so the caller has no open helper to manage.
 */
package absence;

import android.content.ContentValues;
import android.content.Context;

import app.absence.ColorMapLoader;
import app.absence.DatabaseHelper;
import app.absence.ServiceMap;

/**
 * The categories ("servants") for callers that hold no database helper: each call opens and
 * closes one of its own.
 */
public class ServantStore {

    /**
     * The id of the default category, or -1 when none is marked as the default.
     */
    public static long getDefaultServantId(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        ContentValues values = ColorMapLoader.getDefaultCategory(context, dbHelper);
        dbHelper.close();
        // values is null when no category is the default, and that becomes -1 instead of a read of
        // _id.
        return values == null ? -1 : values.getAsLong("_id");
    }

    /**
     * The label (title and name) of every category by id, in the categories' order.
     */
    public static ServiceMap loadServantMap(Context context) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        ServiceMap map = new ServiceMap();
        map.putAll(ColorMapLoader.getNameMap(context, dbHelper));
        // The helper is closed only after the names have been put into the returned map.
        dbHelper.close();
        return map;
    }

    /**
     * Every column of one category, or null when there is no such category.
     */
    public static ContentValues loadServant(Context context, long id) {
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        ContentValues values = ColorMapLoader.getRecord(id, context, dbHelper);
        dbHelper.close();
        return values;
    }
}
