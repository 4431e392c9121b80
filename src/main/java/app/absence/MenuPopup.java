/*
 * Builds popup menus for the app's screens from a layout resource through PopupBuilder and routes
 * each item click to a Handler.Callback. Both showMenu overloads end in the same builder steps.
 * The items are either the listed ids or, when the list is empty, the buttons that bindItems finds
 * by walking the whole layout.
 */
package app.absence;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import popup.PopupBuilder;

/**
 * A menu in a popup: a layout whose items report their view id as arg1 to the callback. The
 * popup is dismissed before the message is posted, so the callback runs after the click returns.
 */
public abstract class MenuPopup {

    /** Shows the menu below the anchor. */
    public static void showMenu(Activity activity, Handler.Callback callback, int layoutId, int[] itemIds,
                                String title, View anchor) {
        showMenu(activity, callback, layoutId, itemIds, title, Gravity.NO_GRAVITY, anchor);
    }

    /**
     * Shows the menu at the gravity in the anchor's window (NO_GRAVITY: below the anchor). The
     * items are the views of itemIds; with no ids, every Button of the layout that has an id is an
     * item.
     */
    public static void showMenu(Activity activity, final Handler.Callback callback, int layoutId, int[] itemIds,
                                String title, int gravity, View anchor) {
        PopupBuilder builder = new PopupBuilder();
        builder.inflate(activity, layoutId);
        View menuView = builder.getView();
        final PopupWindow popupWindow = builder.getPopupWindow();
        builder.setTitle(title);

        // One listener serves every item, and the clicked view's id is the only thing that tells
        // the items apart.
        View.OnClickListener itemListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                Message message = new Message();
                message.arg1 = v.getId();
                new Handler(callback).sendMessage(message);
            }
        };

        // Each listed id must exist in the layout; for a missing id findViewById returns null and
        // setting the listener fails.
        if (itemIds.length > 0) {
            for (int id : itemIds) {
                menuView.findViewById(id).setOnClickListener(itemListener);
            }
        }
        else {
            bindItems(menuView, itemListener);
        }

        builder.setGravity(gravity);
        builder.show(activity, anchor, ThemeHelper.getThemeIndex(activity));
    }

    private static void bindItems(View view, View.OnClickListener itemListener) {
        // Button includes its subclasses, such as CheckBox and RadioButton; a button with no id
        // does not become an item.
        if (view instanceof Button && view.getId() != View.NO_ID) {
            view.setOnClickListener(itemListener);
        }
        // The walk is depth-first over the whole tree, so buttons nested in rows or scroll views
        // are found too.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                bindItems(group.getChildAt(i), itemListener);
            }
        }
    }
}
