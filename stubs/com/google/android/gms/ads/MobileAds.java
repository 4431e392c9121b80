/*
 * Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK, not served by the
 * registries this project reaches): initialisation that completes at once, with no network.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Entry point of the ads service.
 */
public class MobileAds {

    /** Reports the (empty) service ready to the listener before returning. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null) {
            // Called synchronously here; the library reports completion later, once initialisation
            // is done.
            listener.onInitializationComplete(new InitializationStatus() { });
        }
    }
}
