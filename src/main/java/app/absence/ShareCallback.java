/*
 * Handles the share button's message: it points the shared intent at one package, builds a data
 * URI from a resource prefix, the phone number and a text parameter, then starts the intent.
 */
package app.absence;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

class ShareCallback implements Handler.Callback {
    final ShareClickListener owner;

    ShareCallback(ShareClickListener owner) {
        this.owner = owner;
    }

    @Override
    public boolean handleMessage(Message msg) {
        owner.intent.setPackage(owner.activity.getString(2131690811));
        // The suffix is the milliseconds since boot, so two taps a moment apart give different
        // texts; the number goes in without URI encoding.
        String uri = owner.activity.getString(2131690812) + owner.number + "&text=Unique Code - " + SystemClock.elapsedRealtime();
        owner.intent.setType("text/plain");
        // Intent.setData clears any type set before it, so the intent starts with this URI and no
        // type.
        owner.intent.setData(Uri.parse(uri));
        owner.activity.startActivity(owner.intent);
        return false;
    }
}
