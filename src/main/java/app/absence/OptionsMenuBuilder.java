/*
 * Opens the app's main menu in a popup.
 */
package app.absence;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;

import gmin.app.reservations.dds2.free.R;

/**
 * The main menu (layout main_menu) in a popup at the top end of the screen. arg1 of the message
 * is the id of the chosen item.
 */
public class OptionsMenuBuilder {

    public void show(Activity activity, Handler.Callback callback) {
        // The empty id array makes every Button with an id in main_menu an item, and the decor
        // view as anchor places the popup against the whole window.
        MenuPopup.showMenu(activity, callback, R.layout.main_menu, new int[]{},
                activity.getString(R.string.app_name), Gravity.TOP | Gravity.END,
                activity.getWindow().getDecorView());
    }
}
