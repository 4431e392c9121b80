/*
 * Shows a popup with two date pickers that start from the caller's from and to calendars. Either
 * button copies the picked days back into those same Calendar objects, then tells the caller.
 * Those Calendar instances are the shared state: the caller reads the result from them when its
 * Handler.Callback gets the message, so it must keep those references. Both buttons share one
 * listener and differ only by the view id sent in arg1.
 */
package absence;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.PopupWindow;

import java.util.Calendar;

import app.absence.ThemeHelper;
import gmin.app.reservations.dds2.free.R;
import popup.PopupBuilder;

/**
 * Picks a date range in a popup (layout popup_date_range). Apply (optionsButton) and export
 * (exportButton) write the picked days into the two calendars, keeping their times of day, and
 * post the button's id as arg1.
 */
public class DateRangePicker {

    /** With keepOpen false, the popup closes when a button is clicked. */
    public void show(Activity activity, final Handler.Callback callback, final Calendar from, final Calendar to,
                     final boolean keepOpen) {
        PopupBuilder builder = new PopupBuilder();
        builder.inflate(activity, R.layout.popup_date_range);
        View pickerView = builder.getView();
        final PopupWindow popupWindow = builder.getPopupWindow();
        builder.setTitle(activity.getString(R.string.date_range_title));

        final DatePicker fromPicker = (DatePicker) pickerView.findViewById(R.id.date_from);
        final DatePicker toPicker = (DatePicker) pickerView.findViewById(R.id.date_to);
        // DatePicker months count from 0, like Calendar.MONTH, so the fields pass through
        // unchanged in both directions.
        fromPicker.updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        toPicker.updateDate(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));

        View.OnClickListener buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar.set(year, month, day) leaves hour, minute and second alone, so a from
                // of 08:30 on the 3rd, picked as the 5th, becomes 08:30 on the 5th.
                from.set(fromPicker.getYear(), fromPicker.getMonth(), fromPicker.getDayOfMonth());
                to.set(toPicker.getYear(), toPicker.getMonth(), toPicker.getDayOfMonth());
                if (!keepOpen) popupWindow.dismiss();
                Message message = new Message();
                message.arg1 = v.getId();
                // The Handler is bound to the looper of the thread running onClick. The callback
                // therefore runs in a later message on that thread, after both calendars are
                // already updated.
                new Handler(callback).sendMessage(message);
            }
        };
        pickerView.findViewById(R.id.optionsButton).setOnClickListener(buttonListener);
        pickerView.findViewById(R.id.exportButton).setOnClickListener(buttonListener);

        builder.setGravity(Gravity.CENTER);
        builder.show(activity, activity.getWindow().getDecorView(), ThemeHelper.getThemeIndex(activity));
    }
}
