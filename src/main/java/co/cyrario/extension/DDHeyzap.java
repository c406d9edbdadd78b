/*
 * Connects Haxe code to the Heyzap ads SDK. onCreate starts the SDK on the UI thread and then
 * registers status listeners, so the static fetch and show methods should be called after it has
 * run. Fetch and show calls are posted to the UI thread and return at once, and their outcome
 * comes back later as events rather than as return values. Every listener reports through
 * callHaxe, which forwards an event name and tag to the Haxe object given to setHaxeListener and
 * drops the event while none is set.
 */
package co.cyrario.extension;

import android.content.Intent;
import android.os.Bundle;

import com.heyzap.sdk.ads.HeyzapAds;
import com.heyzap.sdk.ads.IncentivizedAd;
import com.heyzap.sdk.ads.InterstitialAd;

import org.haxe.extension.Extension;
import org.haxe.lime.HaxeObject;

public class DDHeyzap extends Extension {

	/**
	 * Sent to HeyzapAds.start in onCreate and not changed afterwards.
	 */
	private static String publisherID = "YOUR_HEYZAP_PUBLISHER_ID";

	/**
	 * Returns true for every request without inspecting it, and the lifecycle hooks below do
	 * nothing.
	 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return true;
	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onRestart() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Start and listener setup share one runnable, so the listeners are installed only after
		// start has returned on the UI thread.
		Extension.mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				// start flags passed as a raw value
				HeyzapAds.start(publisherID, mainActivity, 1);
				setupListeners();
			}
		});
	}
	
	// called by haxe
	
	public static void fetchInterstitial(final String tag) {
		// Returns before the fetch runs; success or failure arrives as interstitial_ready or
		// interstitial_failed_fetch with the same tag.
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InterstitialAd.fetch(tag);
			}
		});
	}
	
	public static void showInterstitial(final String tag) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InterstitialAd.display(mainActivity, tag);
			}
		});
	}
	
	/**
	 * Unlike fetch and show, this runs on the caller's thread and answers immediately from the
	 * SDK's current state.
	 */
	public static boolean isInterstitialReady(final String tag) {
		return InterstitialAd.isAvailable(tag);
	}
	
	public static void fetchIncentivized(final String tag) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IncentivizedAd.fetch(tag);
			}
		});
	}
	
	public static void showIncentivized(final String tag) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IncentivizedAd.display(mainActivity, tag);
			}
		});
	}
	
	public static boolean isIncentivizedReady(final String tag) {
		return IncentivizedAd.isAvailable(tag);
	}
	
	/**
	 * Shared by every listener; it stays null until Haxe calls setHaxeListener, and a later call
	 * replaces it.
	 */
	static HaxeObject _haxeObject;
	public static void setHaxeListener(HaxeObject haxeListener) {
		_haxeObject = haxeListener;
	}

	/**
	 * Calls Haxe on whichever thread the SDK fires the listener on, with no handler post, unlike
	 * callHaxe in the other bridges.
	 */
	public static void callHaxe(String eventName, String eventData) {
		if (_haxeObject != null)
			_haxeObject.call2("onEvent",eventName, eventData);
	}
	
	/**
	 * Each listener builds its event names as a prefix plus a suffix, so an interstitial
	 * onAvailable for tag menu becomes onEvent("interstitial_ready", "menu").
	 */
	public static void setupListeners() {
		HeyzapAds.OnStatusListener videoListener = new HeyzapAds.OnStatusListener() {
		    @Override public void onAvailable(String tag) {
		        callHaxe("video_ready", tag);
		    }
		    @Override public void onShow(String tag) {
		        callHaxe("video_show", tag);
		    }
		    @Override public void onClick(String tag) {
		        callHaxe("video_click", tag);
		    }
		    @Override public void onHide(String tag) {
		    	callHaxe("video_hide", tag);
		    }
		    @Override public void onFailedToFetch(String tag) {
		        callHaxe("video_failed_fetch", tag);
		    }
		    @Override public void onFailedToShow(String tag) {
		        callHaxe("video_failed_show", tag);
		    }
		    // Audio callbacks carry no tag, so they send an empty string and use the same event
		    // name in all three listeners.
		    @Override public void onAudioStarted() {
		        callHaxe("audio_started", "");
		    }
		    @Override public void onAudioFinished() {
		        callHaxe("audio_finished", "");
		    }
		};

		HeyzapAds.OnStatusListener intListener = new HeyzapAds.OnStatusListener() {
		    @Override public void onAvailable(String tag) {
		        callHaxe("interstitial_ready", tag);
		    }
		    @Override public void onShow(String tag) {
		        callHaxe("interstitial_show", tag);
		    }
		    @Override public void onClick(String tag) {
		        callHaxe("interstitial_click", tag);
		    }
		    @Override public void onHide(String tag) {
		    	callHaxe("interstitial_hide", tag);
		    }
		    @Override public void onFailedToFetch(String tag) {
		        callHaxe("interstitial_failed_fetch", tag);
		    }
		    @Override public void onFailedToShow(String tag) {
		        callHaxe("interstitial_failed_show", tag);
		    }
		    @Override public void onAudioStarted() {
		        callHaxe("audio_started", "");
		    }
		    @Override public void onAudioFinished() {
		        callHaxe("audio_finished", "");
		    }
		};

		HeyzapAds.OnStatusListener incListener = new HeyzapAds.OnStatusListener() {
		    @Override public void onAvailable(String tag) {
		        callHaxe("incentivized_ready", tag);
		    }
		    @Override public void onShow(String tag) {
		        callHaxe("incentivized_show", tag);
		    }
		    @Override public void onClick(String tag) {
		        callHaxe("incentivized_click", tag);
		    }
		    @Override public void onHide(String tag) {
		    	callHaxe("incentivized_hide", tag);
		    }
		    @Override public void onFailedToFetch(String tag) {
		        callHaxe("incentivized_failed_fetch", tag);
		    }
		    @Override public void onFailedToShow(String tag) {
		        callHaxe("incentivized_failed_show", tag);
		    }
		    @Override public void onAudioStarted() {
		        callHaxe("audio_started", "");
		    }
		    @Override public void onAudioFinished() {
		        callHaxe("audio_finished", "");
		    }
		};
		
		InterstitialAd.setOnStatusListener(intListener);
		IncentivizedAd.setOnStatusListener(incListener);
		
		// The reward outcome is reported apart from the status events, as incentivized_complete or
		// incentivized_incomplete with the tag.
		IncentivizedAd.setOnIncentiveResultListener(new HeyzapAds.OnIncentiveResultListener() {
			@Override public void onComplete(String tag) {
		        callHaxe("incentivized_complete", tag);
		    }
			@Override public void onIncomplete(String tag) {
		        callHaxe("incentivized_incomplete", tag);
		    }
		});
	}
}
