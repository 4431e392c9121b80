/*
 * Builds a popup listing every price row whose service column equals the given service id, and
 * shows it under an anchor view. Each row is added through ContactPicker.addRow with the price id,
 * so tapping it reaches the caller's Handler.Callback.
 */
package app.absence;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import gmin.app.reservations.dds2.free.R;
import popup.PopupBuilder;

/**
 * The rate chooser of the reservation form: a popup listing the prices of one service.
 */
public abstract class ServiceSelector {

    /**
     * Shows the prices of the service below anchor, one "description  value currency" row each, in
     * the order they were stored. Tapping one dismisses the popup and posts its price id as a Long
     * in msg.obj.
     */
    public static void show(long serviceId, Activity activity, View anchor, StorageManager settings,
                            DatabaseHelper dbHelper, Handler.Callback callback) {
        // The builder inflates the layout, and the rows container and the PopupWindow both come
        // from it, so inflate has to run before either is fetched.
        PopupBuilder builder = new PopupBuilder();
        builder.inflate(activity, R.layout.popup_service_scroll);
        LinearLayout rows = builder.getView().findViewById(R.id.srvcBtnLayout);
        PopupWindow popup = builder.getPopupWindow();
        builder.setTitle(activity.getString(R.string.pk_rate));

        // The symbol is fetched once before the loop and appended straight after each formatted
        // value, with no space between them.
        String currency = ClosingCommentLoader.currencySymbol(activity);
        // The serviceId is bound as a string argument, and rows are sorted by _id. Cursor indexes
        // follow the requested column order: 0 is the id, 1 the description and 2 the value.
        Cursor cursor = dbHelper.getReadableDatabase().query(activity.getString(R.string.t_prices),
                new String[]{"_id", activity.getString(R.string.rate_description), activity.getString(R.string.rate_value)},
                activity.getString(R.string.price_service) + " = ?", new String[]{String.valueOf(serviceId)},
                null, null, "_id");
        while (cursor.moveToNext()) {
            // A row with description D and value V reads D, two spaces, the formatted V, then the
            // currency symbol. When the service has no prices the loop adds nothing, and only the
            // title is shown.
            ContactPicker.addRow(rows, popup, cursor.getString(1) + "  " + ClosingCommentLoader.format(cursor.getDouble(2))
                    + currency, cursor.getLong(0), callback);
        }
        // The rows already hold their text and ids, so the cursor can be closed before the popup
        // appears.
        cursor.close();

        // The popup is shown last, once every row has been added and the cursor closed.
        builder.show(activity, anchor, ThemeHelper.getThemeIndex(activity));
    }
}
