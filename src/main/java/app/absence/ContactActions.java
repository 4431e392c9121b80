/*
 * Builds a popup of category buttons from two maps of ColorMapLoader: labels in list order, and
 * backgrounds by id. Row creation and the tap handling are shared with ContactPicker.addRow, so a
 * tap dismisses the popup and hands the id to the callback.
 */
package app.absence;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.HashMap;

import gmin.app.reservations.dds2.free.R;
import popup.PopupBuilder;

/**
 * The category chooser: a popup listing the categories of ColorMapLoader, each on its colour.
 */
public abstract class ContactActions {

    /**
     * Shows the categories below anchor in their list order, labelled as ColorMapLoader labels
     * them. Tapping one dismisses the popup and posts its id as a Long in msg.obj.
     */
    public static void showContactMenu(Activity activity, View anchor, DatabaseHelper dbHelper,
                                       Handler.Callback callback) {
        PopupBuilder builder = new PopupBuilder();
        builder.inflate(activity, R.layout.popup_service_scroll);
        LinearLayout rows = builder.getView().findViewById(R.id.srvcBtnLayout);
        PopupWindow popup = builder.getPopupWindow();
        builder.setTitle(activity.getString(R.string.pk_category));

        HashMap<Long, String> names = ColorMapLoader.getNameMap(activity, dbHelper);
        HashMap<Long, Integer> backgrounds = ColorMapLoader.getBackgroundMap(activity, dbHelper);
        // Rows follow the label map's order; the background map is only looked up by id.
        for (Long id : names.keySet()) {
            Button row = ContactPicker.addRow(rows, popup, names.get(id), id, callback);
            // The value is unboxed, so each labelled id needs an entry in the background map; both
            // maps come from the same category query.
            row.setBackgroundResource(backgrounds.get(id));
            // White text is set for every row to read on the coloured backgrounds.
            row.setTextColor(Color.WHITE);
        }

        builder.show(activity, anchor, ThemeHelper.getThemeIndex(activity));
    }
}
