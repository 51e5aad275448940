/*
 * Stand-in for the ads SDK's MobileAds (an ad service, not rebuilt here): initialising does
 * nothing, since no ad is ever served.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	/**
	 * The body is empty here, whereas the SDK's initialize sets up the ads SDK with the given app
	 * id.
	 */
	public static void initialize(Context context, String applicationCode) {
	}
}
