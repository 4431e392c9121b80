/*
 * Stand-in for com.google.android.gms.ads.initialization.OnInitializationCompleteListener (Google
 * Mobile Ads SDK, not served by the registries this project reaches).
 */
package com.google.android.gms.ads.initialization;

/**
 * Told when the ads service has been initialised.
 */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
