/*
 * Builds one title, the app name plus its version, and uses it both on a given label and as the
 * about dialog's title.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.TextView;

import gmin.app.reservations.dds2.free.R;

/**
 * The app's name and version on a label, and the about text in a dialog.
 */
public class InfoBanner {

    /** The app name followed by its version name, when the package has one. */
    private String nameAndVersion(Context context) {
        String label = context.getString(R.string.app_name);
        try {
            // Flags 0 ask for the basic package info only. A missing package or null version
            // leaves the bare name; otherwise the parts are joined by one space, so name "X" with
            // version "1.2" gives "X 1.2".
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (version != null) label = label + " " + version;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return label;
    }

    public void fillLabel(Context context, TextView label) {
        label.setText(nameAndVersion(context));
    }

    /**
     * Shows the message under the name and version; an empty message shows the about text. A
     * dialog that is not cancelable closes only through its OK button.
     */
    public void show(Activity activity, String message, boolean cancelable) {
        // message must not be null, since isEmpty is called on it.
        if (message.isEmpty()) message = activity.getString(R.string.info_about);
        new AlertDialog.Builder(activity)
                .setTitle(nameAndVersion(activity))
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
