/*
 * A TextView that adds one public field, the customer id, set at construction and not read by the
 * view itself.
 */
package widget;

import android.content.Context;
import android.widget.TextView;

/**
 * The name label of one customer chip on the reservation screen, holding that customer's id.
 */
public class ServantLabel extends TextView {

    public long customerId;

    public ServantLabel(Context context, long customerId) {
        super(context);
        this.customerId = customerId;
    }
}
