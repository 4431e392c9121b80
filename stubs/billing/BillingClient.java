/*
 * Stand-in for the app store's billing service, through which the no-ads product is bought. No
 * store is reachable here: a purchase cannot be made and every product answers "not purchased".
 * Only a test's own call to setPurchasedForTest may mark a product purchased (in memory, for that
 * test; nothing is stored).
 */
package billing;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * Purchase queries and the purchase flow of in-app products.
 */
public final class BillingClient {
    /** The purchase went through. */
    public static final int RESULT_OK = 0;
    /** The store cannot be reached; nothing was bought. */
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    private static final Set<String> testPurchases = new HashSet<>();

    private BillingClient() {
    }

    /** Whether the product has been bought: never, unless a test said so. */
    public static synchronized boolean isPurchased(String productId) {
        return testPurchases.contains(productId);
    }

    /** Starts buying the product; the stand-in has no store, so it answers unavailable. */
    public static int launchPurchase(Activity activity, String productId) {
        return RESULT_BILLING_UNAVAILABLE;
    }

    /** For tests only: marks the product bought or not bought. */
    public static synchronized void setPurchasedForTest(String productId, boolean purchased) {
        if (purchased) {
            testPurchases.add(productId);
        } else {
            testPurchases.remove(productId);
        }
    }
}
