/*
 * Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK, not served by the
 * registries this project reaches): the request a banner loads. Nothing is sent, so the network
 * extras given to the builder are not kept.
 */
package com.google.android.gms.ads;

import android.os.Bundle;

/**
 * What a banner asks the ads service for.
 */
public class AdRequest {

    private AdRequest() {
    }

    /**
     * Builds a request.
     */
    public static class Builder {

        /** Extras for one ad network adapter, e.g. "npa" = "1" for non-personalized ads. */
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
