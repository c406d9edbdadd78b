/*
 * Maps each event kind to a path under v1/events (impression, click, or error for a creative that
 * failed to load). Each method hands the caller's params to report, which posts them through
 * Tools.HTTPPostRequest from a new thread of its own, one per event, and returns at once.
 */
package com.zenrito.funtomicadssdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;

/**
 * Sends ad events to the ad server off the main thread; a failure is only logged.
 */
public class EventsManager {
	private static final String TAG = "EventsManager";

	public static void reportImpression(ArrayList<NameValuePair> params, Context context) {
		report("v1/events/impression", params, context);
	}

	public static void reportClick(ArrayList<NameValuePair> params, Context context) {
		report("v1/events/click", params, context);
	}

	public static void reportCreativeFailedToLoad(ArrayList<NameValuePair> params, Context context) {
		report("v1/events/error", params, context);
	}

	private static void report(final String location, final ArrayList<NameValuePair> params, final Context context) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpResponse response = Tools.HTTPPostRequest(location, params, context);
				// A null response means the post threw inside HTTPPostRequest. Any status other
				// than 200 is logged the same way, and the event is not sent again.
				if (response == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
					Log.e(TAG, "Error reporting " + location + ": " + (response == null ? "no answer" : response.getStatusLine()));
			}
		}).start();
	}
}
