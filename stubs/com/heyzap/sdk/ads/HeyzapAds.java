// Stand-in for the Heyzap ads SDK's HeyzapAds: start and the listener types; no ad network is reached.
package com.heyzap.sdk.ads;

import android.app.Activity;

public class HeyzapAds {

	static boolean started = false;

	public interface OnStatusListener {
		void onShow(String tag);
		void onClick(String tag);
		void onHide(String tag);
		void onFailedToShow(String tag);
		void onAvailable(String tag);
		void onFailedToFetch(String tag);
		void onAudioStarted();
		void onAudioFinished();
	}

	public interface OnIncentiveResultListener {
		void onComplete(String tag);
		void onIncomplete(String tag);
	}

	/**
	 * Ignores all three arguments, unlike Heyzap.
	 */
	public static void start(String publisherId, Activity activity, int flags) {
		started = true;
	}
}
