package widget;

import android.content.Context;
import android.widget.TextView;

/**
 * The name label of one customer chip on the reservation screen, holding that customer's id.
 */
public class ServantLabel extends TextView {

    public long servantId;

    public ServantLabel(Context context, long servantId) {
        super(context);
        this.servantId = servantId;
    }
}
