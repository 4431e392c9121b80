/*
 * A plain Button with a public today flag set at construction; the button never reads it itself.
 */
package o3;

import android.app.Activity;
import android.widget.Button;

/**
 * A column header button of the schedule grid; today marks the column of the current date.
 */
public class DateButton extends Button {

    public boolean today;

    public DateButton(Activity activity, boolean today) {
        super(activity);
        this.today = today;
    }
}
