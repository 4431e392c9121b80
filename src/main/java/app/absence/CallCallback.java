/*
 * Handles the message that ContactDialogs.dispatchButtonClick posts for a CallClickListener,
 * turning the listener's contact row id into a view intent aimed at one package and started for a
 * result.
 */
package app.absence;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

class CallCallback implements Handler.Callback {
    final CallClickListener owner;

    CallCallback(CallClickListener owner) {
        this.owner = owner;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The data URI is a resource prefix followed by the numeric id, so id 42 gives that prefix
        // plus "42"; the MIME type joins two resource strings.
        owner.intent.setDataAndType(
                Uri.parse(owner.activity.getString(2131689751) + owner.contactId),
                owner.activity.getString(2131690808) + owner.activity.getString(2131690810));
        owner.intent.setPackage(owner.activity.getString(2131690811));
        owner.activity.startActivityForResult(owner.intent, 21223);
        // Returning false lets the Handler run its own handleMessage, which does nothing for the
        // plain Handler built in dispatchButtonClick.
        return false;
    }
}
