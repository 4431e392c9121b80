/*
 * A CheckBox that holds the id of one reservation, fixed at construction and read back through
 * getReservationId.
 */
package gmin.app.reservations.dds2.free;

import android.content.Context;
import android.widget.CheckBox;

public class ReservationCheckBox extends CheckBox {

	private long reservationId;
	
	public ReservationCheckBox(Context context, long id) {
		super(context);
		reservationId = id;
	}	

	public long getReservationId(){
		return reservationId;
	}
	
}
