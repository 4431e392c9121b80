/*
 * A plain Button that stores the row id in a public field set at construction and adds no
 * behaviour.
 */
package o3;

import android.content.Context;
import android.widget.Button;

/**
 * A button naming one schedule row (a service or resource) and holding its id.
 */
public class ServiceButton extends Button {

    public long serviceId;

    public ServiceButton(Context context, long serviceId) {
        super(context);
        this.serviceId = serviceId;
    }
}
