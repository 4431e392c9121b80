/*
 * Static helpers that open the dialer or an SMS composer for a number, after checking that the
 * number looks usable and that the device supports voice or SMS.
 */
package app.absence;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

public abstract 
class PhoneIntents extends BroadcastReceiver
{
	public static
	void dialNumber(Activity owner, String num)
	{
		// A number is rejected when it is blank, when its min-match key is null, or when that key
		// has fewer than 3 characters after trimming.
		if (num == null || num.toString().trim().length() == 0) return;

		if (PhoneNumberUtils.toCallerIDMinMatch(num) == null) return;

		if (PhoneNumberUtils.toCallerIDMinMatch(num)
				.toString().trim().length() < 3) return;
		
		if (!isVoiceCapable(owner.getApplicationContext())) return;

		// ACTION_DIAL only fills in the dialer and does not place the call; it is launched only if
		// some activity can handle it.
		Intent phoneIntent = new Intent(
			Intent.ACTION_DIAL, Uri.parse("tel:" + num));
		if (phoneIntent.resolveActivity(owner.getPackageManager()) != null)
			owner.startActivity(phoneIntent);
	}

	public static
	boolean isVoiceCapable(Context context)
	{
        TelephonyManager tm = 
        	(TelephonyManager)context.getApplicationContext()
        		.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return false; // hardware lacks voice service

        return tm.isVoiceCapable();
	}

	public static
	boolean isSmsCapable(Context context)
	{
        TelephonyManager tm = 
        	(TelephonyManager)context.getApplicationContext()
        		.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return false; // hardware lacks sms capability

        return tm.isSmsCapable();
	}

	public static
	void sendSms(Activity owner, String dest, String txt)
	{
		if (dest == null || dest.toString().trim().length() == 0) return;

		if (PhoneNumberUtils.toCallerIDMinMatch(dest) == null) return;

		if (PhoneNumberUtils.toCallerIDMinMatch(dest)
				.toString().trim().length() < 3) return;
		
		if (!isSmsCapable(owner.getApplicationContext())) return;

		final Intent intent = new Intent(Intent.ACTION_SENDTO,
		    	Uri.parse("smsto:" + dest));
		// The text goes under both sms_body and EXTRA_TEXT, so receiving apps that read either key
		// get it.
		intent.putExtra("sms_body", txt);
		intent.putExtra(Intent.EXTRA_TEXT, txt);
		owner.startActivity(intent);
	}

}
