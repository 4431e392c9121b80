/*
 * Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads SDK, not served by the
 * registries this project reaches): a banner's width and height in dp.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Banner size in density-independent pixels.
 */
public class AdSize {
    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * An anchored banner as wide as given: 50 dp high, 90 dp from a tablet's 728 dp width on.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // The library works the height out from the device's screen as well; here only the width
        // decides it.
        return new AdSize(width, width >= 728 ? 90 : 50);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }
}
