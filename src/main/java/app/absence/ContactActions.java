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
                                       final Handler.Callback callback) {
        PopupBuilder builder = new PopupBuilder();
        builder.inflate(activity, R.layout.popup_service_scroll);
        LinearLayout rows = (LinearLayout) builder.getView().findViewById(R.id.srvcBtnLayout);
        final PopupWindow popup = builder.getPopupWindow();
        builder.setTitle(activity.getString(R.string.pk_category));

        HashMap<Long, String> names = ColorMapLoader.getNameMap(activity, dbHelper);
        HashMap<Long, Integer> backgrounds = ColorMapLoader.getBackgroundMap(activity, dbHelper);
        for (final Long id : names.keySet()) {
            Button row = new Button(activity);
            row.setText(names.get(id));
            row.setBackgroundResource(backgrounds.get(id));
            row.setTextColor(Color.WHITE);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    ServicePicker.sendServiceChoice(id, callback);
                }
            });
            rows.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        builder.show(activity, anchor, ThemeHelper.getThemeIndex(activity));
    }
}
