// Stand-in for the Heyzap ads SDK's InterstitialAd (see AdUnit).
package com.heyzap.sdk.ads;

import android.app.Activity;

public class InterstitialAd {

	private static final AdUnit unit = new AdUnit();

	public static void fetch(String tag) {
		unit.fetch(tag);
	}

	/**
	 * The activity is ignored here, while Heyzap shows the ad over it.
	 */
	public static void display(Activity activity, String tag) {
		unit.display(tag);
	}

	public static boolean isAvailable(String tag) {
		return unit.isAvailable(tag);
	}

	public static void setOnStatusListener(HeyzapAds.OnStatusListener listener) {
		unit.statusListener = listener;
	}
}
