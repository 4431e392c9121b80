/*
 * Answers two questions for the screens: whether the billing client records the no-ads purchase,
 * and whether a network is connected. checkConnectivity adds a toast for the offline case.
 */
package app.absence;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import billing.BillingClient;
import gmin.app.reservations.dds2.free.R;

/**
 * The ad-free purchase check, read from the store's billing service, and the connectivity check.
 */
public class NetworkChecker {

    /** Product id of the in-app purchase that removes the ads. */
    public static final String NO_ADS_PRODUCT = "no_ads";

    /**
     * Whether the no-ads product has been bought. Until it has, ads are shown, the work timer
     * locks after five minutes and the web calendar stays off.
     */
    public static boolean isAdFree(Context context) {
        // The context is not used; the answer comes from BillingClient alone.
        return BillingClient.isPurchased(NO_ADS_PRODUCT);
    }

    /** Whether the device has a connected network. */
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the system has no active default network, which counts as offline.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** Tells the user when the device is offline. */
    public static void checkConnectivity(Activity activity) {
        // Only warns; the caller carries on whether or not the device is online.
        if (!isOnline(activity)) {
            Toast.makeText(activity, R.string.warn_no_network, Toast.LENGTH_SHORT).show();
        }
    }
}
