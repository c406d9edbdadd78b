/*
 * Shows shared splash, back and rate-us screens for Haxe. onCreate shows the splash once per
 * process. Each show method posts its screen to the callback handler and logs any exception
 * instead of rethrowing it. Only the rate dialog reports back, as a rate event.
 */
package co.cyrario.extension;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenrito.kizicommonscreens.KiziCommonScreens;
import com.zenrito.kizicommonscreens.interfaces.RateUsCallbacks;

import org.haxe.extension.Extension;
import org.haxe.lime.HaxeObject;

public class KiziExtension extends Extension {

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
	
	/**
	 * Static, so it outlives activity re-creation and keeps the splash from reappearing until the
	 * process restarts.
	 */
	static Boolean seenSplash = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (!seenSplash) {
			// The splash is posted rather than shown inline, so onCreate returns before the splash
			// call runs.
			showSplash(10000);
			seenSplash = true;
		}
	}
	
	static HaxeObject _haxeObject;

	public static void setHaxeListener(HaxeObject haxeListener) {
		_haxeObject = haxeListener;
	}

	/**
	 * Calls Haxe directly on the thread that fires the callback and drops the event silently when
	 * no listener is set.
	 */
	public static void callHaxe(String eventName, String eventData) {
		if (_haxeObject != null)
			_haxeObject.call2("onEvent",eventName, eventData);
	}
	
	public static void showSplash(final int timeout) {
		callbackHandler.post( new Runnable()  {
	        public void run() {
	            try {
	            	KiziCommonScreens.showSplash(mainContext, timeout);
	            } catch(Exception e) {
	            	Log.i("trace", String.valueOf(e.getMessage()));
	            }
	        }
	    });
	}
	
	public static void showBackDialog() {
		callbackHandler.post( new Runnable()  {
	        public void run() {
	            try {
	            	KiziCommonScreens.showBackDialog(mainContext);
	            } catch(Exception e) {
	            	Log.i("trace", String.valueOf(e.getMessage()));
	            }
	        }
	    });
	}
	
	public static void showRateDialog() {
		callbackHandler.post( new Runnable()  {
	        public void run() {
	            try {
	            	KiziCommonScreens.showRateUsDialog(mainContext, new RateUsCallbacks() {
						
						@Override
						public void onUserRateAppCallBack(int rating) {
							// The rating is sent as its decimal string, so 4 sends "4"; declining
							// sends "-1", which Haxe must treat as no rating.
							callHaxe("rate", Integer.toString(rating));
						}
						
						@Override
						public void onUserDidntRateCallback() {
							callHaxe("rate", "-1");
						}
					});
	            } catch(Exception e) {
	            	Log.i("trace", String.valueOf(e.getMessage()));
	            }
	        }
	    });
	}
	
}
