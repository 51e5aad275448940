/*
 * Stand-in for the ads SDK's InterstitialAd (an ad service, not rebuilt here): no ad ever fills,
 * so loadAd logs the request and tells the listener it failed, isLoaded is false and show has
 * nothing to show.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
	/** The error code of a request that got no ad. */
	private static final int NO_FILL = 3;
	private String adUnitId;
	private AdListener adListener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * This reports failure at once, with no network request, whereas the SDK's loadAd loads an ad
	 * asynchronously and later calls onAdLoaded or onAdFailedToLoad.
	 */
	public void loadAd(AdRequest adRequest) {
		Log.i("Ads", "No ad for " + adUnitId);
		if (adListener != null) {
			adListener.onAdFailedToLoad(NO_FILL);
		}
	}

	public boolean isLoaded() {
		return false;
	}

	/**
	 * The body is empty here; the SDK's show displays a loaded interstitial full screen.
	 */
	public void show() {
	}
}
