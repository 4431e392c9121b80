/*
 * Shows a long toast with the donation text, through the application context rather than the
 * activity itself.
 */
package donation;

import android.app.Activity;
import android.widget.Toast;

import gmin.app.reservations.dds2.free.R;

/**
 * The note on leaving the app that asks the user to support it.
 */
public class DonationPrompt {

    /** Shows the note; a toast, so it outlasts the closing screen. */
    public void show(Activity activity) {
        Toast.makeText(activity.getApplicationContext(), R.string.donation_prompt, Toast.LENGTH_LONG).show();
    }
}
