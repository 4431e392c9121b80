/*
 * Shows the send-mode popup of the mass message screen below the anchor.
 */
package app.absence;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import gmin.app.reservations.dds2.free.R;

/**
 * The send-mode menu of the mass message screen (layout popup_send_mode): groups, contacts,
 * messages of the service, all messages, statuses. arg1 is the id of the chosen mode.
 */
public abstract class PopupHelper {

    public static void showPopup(Activity activity, View anchor, String title, Handler.Callback callback) {
        // The empty id list makes each Button with an id in popup_send_mode an item, and this
        // overload passes no gravity, so the popup sits below the anchor.
        MenuPopup.showMenu(activity, callback, R.layout.popup_send_mode, new int[]{}, title, anchor);
    }
}
