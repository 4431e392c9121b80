/*
 * Controls the visibility of one ad container in the given activity, and fills it with a BannerAds
 * banner at most once.
 */
package app.absence;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import gmin.app.reservations.dds2.free.R;

/**
 * The banner in a screen's mainactAd2Container (a LinearLayout), shown while the app is not
 * ad-free. A screen without that container shows none.
 */
public class AdBanner {

    /**
     * Shows the container with a banner in it, putting one there when it has none; an ad-free app
     * hides the container instead.
     */
    public void attach(Activity activity) {
        LinearLayout container = (LinearLayout) activity.findViewById(R.id.mainactAd2Container);
        // A layout without the container returns here, so attach can be called from any screen.
        if (container == null) {
            return;
        }
        if (NetworkChecker.isAdFree(activity)) {
            container.setVisibility(View.GONE);
            return;
        }
        // Only an empty container gets a banner, so repeated attach calls keep the banner already
        // there instead of adding another.
        if (container.getChildCount() == 0) {
            new BannerAds().showBanner(activity, container);
        }
        container.setVisibility(View.VISIBLE);
    }

    /** Hides the container. */
    public void close(Activity activity) {
        View container = activity.findViewById(R.id.mainactAd2Container);
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }
}
