/*
 * Builds AdMob AdRequest objects, either the default request or one with the non-personalized flag
 * set.
 */
package app.absence;

import android.app.Activity;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

/**
 * Makes the requests the app's banners load.
 */
public class AdRequestFactory {

    public AdRequest createRequest(Activity activity) {
        // The activity is not used; this gives the same request as the personalized variant.
        return new AdRequest.Builder().build();
    }

    /**
     * A request for personalized ads, or, when personalized is false, for non-personalized ones
     * (network extra "npa" = "1").
     */
    public AdRequest createRequest(Activity activity, Boolean personalized) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (!personalized) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            // The extras bundle is keyed to AdMobAdapter, so only that adapter's requests receive
            // it.
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }
}
