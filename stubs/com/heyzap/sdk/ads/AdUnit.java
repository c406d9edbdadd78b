// Stand-in for the Heyzap ads SDK: one ad type's tags. A fetch after start makes a tag available,
// a display of an available tag plays it at once and uses it up. Events come on the main thread.
package com.heyzap.sdk.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

class AdUnit {

	private final Set<String> available = new HashSet<String>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	HeyzapAds.OnStatusListener statusListener;
	HeyzapAds.OnIncentiveResultListener incentiveListener;

	void fetch(final String tag) {
		handler.post(new Runnable() {
			public void run() {
				if (!HeyzapAds.started) {
					if (statusListener != null) statusListener.onFailedToFetch(tag);
					return;
				}
				available.add(tag);
				if (statusListener != null) statusListener.onAvailable(tag);
			}
		});
	}

	boolean isAvailable(String tag) {
		return available.contains(tag);
	}

	void display(final String tag) {
		handler.post(new Runnable() {
			public void run() {
				if (statusListener == null) return;
				if (!available.remove(tag)) {
					statusListener.onFailedToShow(tag);
					return;
				}
				statusListener.onShow(tag);
				statusListener.onAudioStarted();
				if (incentiveListener != null) incentiveListener.onComplete(tag);
				statusListener.onAudioFinished();
				statusListener.onHide(tag);
			}
		});
	}
}
