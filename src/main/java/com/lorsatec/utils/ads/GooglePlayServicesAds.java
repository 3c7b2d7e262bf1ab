package com.lorsatec.utils.ads;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Drives the banner through the activity's life. Each call does nothing when there is no AdView.
 */
public class GooglePlayServicesAds {

	public static void setUpAds(AdView adView, AdRequest adRequest) {
		if (adView != null) {
			adView.loadAd(adRequest);
		}
	}

	public static void pauseAds(AdView adView) {
		if (adView != null) {
			adView.pause();
		}
	}

	public static void resumeAds(AdView adView) {
		if (adView != null) {
			adView.resume();
		}
	}

	public static void destroyAds(AdView adView) {
		if (adView != null) {
			adView.destroy();
		}
	}
}
