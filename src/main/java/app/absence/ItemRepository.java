/*
 * Reads the linked device contact ids from the customer card table named by tbl_nm_person_crd.
 */
package app.absence;

import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.dds2.free.R;

/**
 * The device contacts that customers are linked to.
 */
public class ItemRepository {

    /**
     * The ids of the device contacts linked to a customer.
     */
    public static int[] getContactIds(Context context, DatabaseHelper dbHelper) {
        // Only rows whose d_inst value is above 0 count; rows holding 0, a negative value or NULL
        // are left out.
        Cursor cursor = dbHelper.getReadableDatabase().query(context.getString(R.string.tbl_nm_person_crd),
                new String[]{context.getString(R.string.d_inst)}, context.getString(R.string.d_inst) + " > 0",
                null, null, null, null);
        // The array is sized from the row count, and each row fills one slot in cursor order; two
        // customers linked to one contact give that id twice.
        int[] ids = new int[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++) {
            ids[i] = cursor.getInt(0);
        }
        cursor.close();
        return ids;
    }
}
