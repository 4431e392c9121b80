/*
 * A TextView that carries a reservation id and a selection flag in public fields; the view itself
 * neither reads nor draws either one.
 */
package o3;

import android.app.Activity;
import android.widget.TextView;

/**
 * One cell of the strip of appointments not yet placed on the grid; selected marks the cell last
 * tapped.
 */
public class CacheCellView extends TextView {

    public long reservationId;
    public boolean selected;

    public CacheCellView(Activity activity, long reservationId) {
        super(activity);
        this.reservationId = reservationId;
    }
}
