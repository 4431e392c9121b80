/*
 * Stand-in for com.google.android.gms.ads.initialization.InitializationStatus (Google Mobile Ads
 * SDK, not served by the registries this project reaches). The app reads nothing from it.
 */
package com.google.android.gms.ads.initialization;

/**
 * The state of the ads service after initialisation.
 */
public interface InitializationStatus {
}
