/*
 * Abstract IntentService base whose constructor passes a null thread name.
 */
package app.sms.reminder;

import android.app.IntentService;

public abstract class  SmsIntentService extends IntentService {
    protected SmsIntentService() {
        super(null);
    }
}
