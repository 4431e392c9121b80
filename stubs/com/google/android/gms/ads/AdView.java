/*
 * Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK, not served by the
 * registries this project reaches). A plain view: loading a request shows a grey placeholder
 * labelled "Ad" at the banner's height; nothing goes over the network.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A banner slot.
 */
public class AdView extends FrameLayout {
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** No ad is fetched, so the unit id is not kept. */
    public void setAdUnitId(String adUnitId) {
    }

    /** Shows the placeholder banner in place of an ad. */
    public void loadAd(AdRequest request) {
        removeAllViews();
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.LTGRAY);
        int height = adSize != null ? adSize.getHeightInPixels(getContext()) : LayoutParams.WRAP_CONTENT;
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }

    /**
     * Empty here; the library's pause and resume stop and restart the banner's refresh.
     */
    public void pause() {
    }

    public void resume() {
    }

    /** Drops the placeholder. */
    public void destroy() {
        removeAllViews();
    }
}
