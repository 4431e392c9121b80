package app.absence;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class
BannerAds 
{
	/**
	 * Ad width is in density-independent pixels. For example, a 1080 px wide screen at density
	 * 2.625 gives 411.
	 */
	private
	AdSize getAdSize(Activity owner)
	{
		// Determine the screen width (less decorations) to use for the ad width.
		Display display = owner.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();		
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		int adWidth = (int) (widthPixels / density);

		// Get adaptive ad size and return for setting on the ad view.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(owner, adWidth);
	}

	private
	void loadAd(Activity owner, AdView adView, Boolean personalized)
	{
		AdRequestFactory f = new AdRequestFactory();

		adView.setAdSize(getAdSize(owner));
		// null uses the single-argument factory method. The non-personalized path passes false and
		// the personalized path passes true.
		if (personalized == null)
			adView.loadAd(f.createRequest(owner));
    	else
    		adView.loadAd(f.createRequest(owner, personalized));
	}

	public
	void showBanner(Activity owner, LinearLayout container)
	{
		// Initialize the Mobile Ads SDK.
		MobileAds.initialize(owner, new OnInitializationCompleteListener() 
			{ @Override public void onInitializationComplete(InitializationStatus initializationStatus) { } }
		);

		// Replace ad container with new ad view.
		container.removeAllViews();
		// The container is emptied first so that repeated calls replace the banner instead of
		// stacking views.
		AdView adView = new AdView(owner);
		container.addView(adView);

		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		this.loadAd(owner, adView, null);
	}

	public
	void showNonPersonalizedBanner(Activity owner, LinearLayout container)
	{
		// Initialize the Mobile Ads SDK.
		MobileAds.initialize(owner, new OnInitializationCompleteListener() 
			{ @Override public void onInitializationComplete(InitializationStatus initializationStatus) { } }
		);

		// Replace ad container with new ad view.
		container.removeAllViews();
		AdView adView = new AdView(owner);
		container.addView(adView);

		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		this.loadAd(owner, adView, false);
	}

	public
	void showPersonalizedBanner(Activity owner, LinearLayout container)
	{
		MobileAds.initialize(owner, new OnInitializationCompleteListener() 
			{ @Override public void onInitializationComplete(InitializationStatus initializationStatus) { } }
		);

		// Replace ad container with new ad view.
		container.removeAllViews();
		AdView adView = new AdView(owner);
		container.addView(adView);

		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		this.loadAd(owner, adView, true);
	}

}
