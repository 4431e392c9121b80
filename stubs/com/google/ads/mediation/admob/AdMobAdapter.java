/*
 * Stand-in for com.google.ads.mediation.admob.AdMobAdapter (Google Mobile Ads SDK, not served by
 * the registries this project reaches): only the key under which a request's network extras go.
 */
package com.google.ads.mediation.admob;

/**
 * The Google ad network's adapter, named in AdRequest.Builder.addNetworkExtrasBundle.
 */
public class AdMobAdapter {
}
