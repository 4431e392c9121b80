/*
 * Builds a popup of employee buttons, optionally headed by an "(all)" row. The employee list gives
 * the order, and the name map gives each label. addRow is also used by ContactActions, so both
 * choosers handle taps the same way.
 */
package app.absence;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.HashMap;

import gmin.app.reservations.dds2.free.R;
import popup.PopupBuilder;

/**
 * The employee chooser: a popup listing the employees of AbsenceQuery by their display names.
 */
public abstract class ContactPicker {

    /**
     * Shows the employees below anchor under the given title. Tapping one dismisses the popup and
     * posts its id as a Long in msg.obj. With withAll, a first row "(all)" posts -1, which the
     * main screen takes as "no filter".
     */
    public static void show(Activity activity, DatabaseHelper dbHelper, View anchor, String title,
                            boolean withAll, Handler.Callback callback) {
        PopupBuilder builder = new PopupBuilder();
        builder.inflate(activity, R.layout.popup_service_scroll);
        LinearLayout rows = builder.getView().findViewById(R.id.srvcBtnLayout);
        PopupWindow popup = builder.getPopupWindow();
        builder.setTitle(title);

        if (withAll) {
            // The -1 id cannot clash with a database row, because SQLite row ids handed out
            // automatically start at 1.
            addRow(rows, popup, activity.getString(R.string.pk_all), -1, callback);
        }
        HashMap<Long, String> names = AbsenceQuery.getNameMap(activity, dbHelper);
        for (AbsenceEntry employee : AbsenceQuery.getEmployees(activity, dbHelper)) {
            // The label comes from a separate map, so an employee with no entry there gets a null
            // label.
            addRow(rows, popup, names.get(employee.getId()), employee.getId(), callback);
        }

        builder.show(activity, anchor, ThemeHelper.getThemeIndex(activity));
    }

    /** Adds one button that dismisses the popup and posts id; the choosers' rows are made here. */
    static Button addRow(LinearLayout rows, final PopupWindow popup, String text, final long id,
                         final Handler.Callback callback) {
        // Built with the layout's context, so the buttons take the popup's theme.
        Button row = new Button(rows.getContext());
        row.setText(text);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the choice is sent, so the popup is already closed when the
                // callback runs.
                popup.dismiss();
                ServicePicker.sendServiceChoice(id, callback);
            }
        });
        // Full width, so every row stretches across the popup.
        rows.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }
}
