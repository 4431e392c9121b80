/*
 * Reads the prices table by id or by service. It formats a service's rates as plain text, using
 * the currency symbol from ClosingCommentLoader.
 */
package app.absence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import gmin.app.reservations.dds2.free.R;

/**
 * The prices table: the rates of each service, each with a description, a value and a kind (per
 * day or per hour, flat or per person).
 */
public class AppointmentPrices {

    /**
     * Every column of one price, or null when there is no such price.
     */
    public static ContentValues loadPrices(long id, Context context, DatabaseHelper dbHelper) {
        return dbHelper.getRow(context.getString(R.string.t_prices), id);
    }

    /**
     * The prices of a service, one "description  value currency" line each.
     */
    public static String getPriceText(long serviceId, Context context, DatabaseHelper dbHelper) {
        String currency = ClosingCommentLoader.currencySymbol(context);
        StringBuilder text = new StringBuilder();
        // Only the description and value columns are read, in _id order, so cursor index 0 is the
        // description and index 1 the value.
        Cursor cursor = dbHelper.getReadableDatabase().query(context.getString(R.string.t_prices),
                new String[]{context.getString(R.string.rate_description), context.getString(R.string.rate_value)},
                context.getString(R.string.price_service) + " = ?", new String[]{String.valueOf(serviceId)},
                null, null, "_id");
        while (cursor.moveToNext()) {
            if (text.length() > 0) {
                text.append("\n");
            }
            // The currency follows the formatted number with no space: a rate "Room" of 40 with
            // symbol "€" gives "Room  ", then format(40), then "€".
            text.append(cursor.getString(0)).append("  ").append(ClosingCommentLoader.format(cursor.getDouble(1))).append(currency);
        }
        cursor.close();
        // A service with no prices gives an empty string.
        return text.toString();
    }
}
