/*
 * Holds the dialog, the shared intent, the activity and the phone number for the share button, and
 * on click sends them through ContactDialogs.dispatchButtonClick to a ShareCallback.
 */
package app.absence;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import ui.ThemedDialog;

class ShareClickListener implements View.OnClickListener {
    final ThemedDialog dialog;
    final Intent intent;
    final Activity activity;
    /**
     * The raw phone number passed to showContactDialog, not a looked-up row id.
     */
    final String number;

    ShareClickListener(ThemedDialog dialog, Intent intent, Activity activity, String number) {
        this.dialog = dialog;
        this.intent = intent;
        this.activity = activity;
        this.number = number;
    }

    @Override
    public void onClick(View v) {
        ContactDialogs.dispatchButtonClick(v, dialog, new ShareCallback(this));
    }
}
