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
        MenuPopup.showMenu(activity, callback, R.layout.main_menu,
                new int[]{R.id.shortcut_add_students, R.id.shortcut_add_rooms, R.id.shortcut_timed_reminder_email,
                        R.id.shortcut_new_search, R.id.show_r_report, R.id.shortcut_todo, R.id.shortcut_sett,
                        R.id.shortcut_change_FontSize},
                activity.getString(R.string.app_name), Gravity.TOP | Gravity.END,
                activity.getWindow().getDecorView());
    }
}
