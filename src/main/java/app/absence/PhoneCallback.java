/*
 * Handles the message that ContactDialogs.dispatchButtonClick posts for a PhoneClickListener,
 * building a view intent from the listener's contact row id and starting it for a result.
 */
package app.absence;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

class PhoneCallback implements Handler.Callback {
    final PhoneClickListener owner;

    PhoneCallback(PhoneClickListener owner) {
        this.owner = owner;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The id is appended to a resource prefix to form the data URI, and the type joins the
        // same two resource strings that CallCallback uses.
        owner.intent.setDataAndType(
                Uri.parse(owner.activity.getString(2131689751) + owner.contactId),
                owner.activity.getString(2131690808) + owner.activity.getString(2131690810));
        owner.intent.setPackage(owner.activity.getString(2131690811));
        owner.activity.startActivityForResult(owner.intent, 21223);
        // Returning false passes the message on to the Handler's own empty handleMessage.
        return false;
    }
}
