/*
 * Shows an AlertDialog whose text is the message, a blank line, then the address, with an open
 * button and a cancel button that only dismisses.
 */
package popup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import gmin.app.reservations.dds2.free.R;

/**
 * A message with a link: its button opens the address in the browser.
 */
public abstract class LinkDialog {

    public static void show(final Activity activity, String title, String message, final String url) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message + "\n\n" + url)
                .setPositiveButton(activity.getString(R.string.link_open), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The address needs an app that handles ACTION_VIEW for it; otherwise
                        // startActivity throws ActivityNotFoundException.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
