/*
 * Holds what a contact button needs to launch its action; on click it goes through
 * ContactDialogs.dispatchButtonClick, which checks connectivity and then posts to a CallCallback
 * that reads these fields back.
 */
package app.absence;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import ui.ThemedDialog;

class CallClickListener implements View.OnClickListener {
    /**
     * Data row id from ContactDialogs.queryContactId; showContactDialog attaches this listener
     * only when that id is non-zero.
     */
    final int contactId;
    final ThemedDialog dialog;
    final Intent intent;
    final Activity activity;

    CallClickListener(ThemedDialog dialog, Intent intent, Activity activity, int contactId) {
        this.dialog = dialog;
        this.intent = intent;
        this.activity = activity;
        this.contactId = contactId;
    }

    @Override
    public void onClick(View v) {
        ContactDialogs.dispatchButtonClick(v, dialog, new CallCallback(this));
    }
}
