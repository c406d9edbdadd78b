// Stand-in for the Heyzap ads SDK's IncentivizedAd (see AdUnit): a shown ad counts as watched whole.
package com.heyzap.sdk.ads;

import android.app.Activity;

public class IncentivizedAd {

	private static final AdUnit unit = new AdUnit();

	public static void fetch(String tag) {
		unit.fetch(tag);
	}

	/**
	 * The activity is ignored, unlike Heyzap.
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

	public static void setOnIncentiveResultListener(HeyzapAds.OnIncentiveResultListener listener) {
		unit.incentiveListener = listener;
	}
}
