/*
 * Holds the app-wide price mode constants and seeded category codes, and builds the currency popup
 * of the reservation form. showPriceMenu reads the currency setting through StorageManager and
 * hands the pick straight to the caller's callback.
 */
package app.absence;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import gmin.app.reservations.dds2.free.R;

/**
 * Fixed values of the data: the price modes of a reservation and the codes given to the seeded
 * categories; and the currency menu of the reservation form.
 */
public class DefaultValues {

    /** The price follows the selected services and rate. */
    public static final int MODE_AUTO = 0;
    /** The price was typed or set in another currency and is kept as it is. */
    public static final int MODE_MANUAL = 1;

    /** Codes of the seeded categories; initDatabase uses entries 1 to 15. */
    public static final int[] serverCodes = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    /**
     * Lists the currencies of the currency setting ("$, USD" gives "$" and "USD") in a menu at
     * anchor. A pick posts obj = the currency and arg1 = MODE_AUTO for the first (default) one,
     * MODE_MANUAL for any other.
     */
    public static void showPriceMenu(Activity activity, View anchor, StorageManager storage, final Handler.Callback callback) {
        // A missing setting leaves the menu empty, so no pick can be reported.
        String setting = storage.getValue(activity.getString(R.string.osql_preferred_currency));
        PopupMenu menu = new PopupMenu(activity, anchor);
        if (setting != null) {
            // After the ends are trimmed, the text is split at each comma and each single space,
            // so "$, USD" yields "$", "" and "USD"; the empty piece is skipped below. Items keep
            // the order of the setting, so the first currency listed becomes the default.
            for (String currency : setting.trim().split("[,\\ ]")) {
                if (!currency.isEmpty()) {
                    menu.getMenu().add(currency);
                }
            }
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Message message = new Message();
                // The clicked item is compared with the menu's first item by identity, so a
                // currency listed twice gives MODE_MANUAL for its second copy.
                message.arg1 = item == menu.getMenu().getItem(0) ? MODE_AUTO : MODE_MANUAL;
                message.obj = item.getTitle().toString();
                // Called directly instead of through a Handler, so the callback runs inside the
                // click, before onMenuItemClick returns.
                callback.handleMessage(message);
                return true;
            }
        });
        menu.show();
    }
}
