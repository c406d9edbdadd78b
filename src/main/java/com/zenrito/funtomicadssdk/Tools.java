/*
 * Static helpers and shared state for the ad code. storeInstalledApps snapshots the installed
 * package names, and storeAdvertisingId fetches the Google Play advertising id on a worker thread
 * and keeps it in advertisingId. HTTPPostRequest posts a form to serverUrl plus a path and always
 * adds that id, so a post made before the id arrives carries whatever advertisingId holds then,
 * null at start.
 */
package com.zenrito.funtomicadssdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class Tools {
	private static final String TAG = "Tools";
	public static boolean isDebug = false;
	/** The ad server's address, to which each request's location is added. */
	public static String serverUrl = "https://ads.zenrito.example/";
	public static ArrayList<String> installedApps = new ArrayList<String>();
	public static String advertisingId = null;

	public static void storeInstalledApps(Context context) {
		// The list is built locally and assigned at the end, so installedApps is never seen half
		// filled. Names are lower-cased, so lookups must use lower case too.
		ArrayList<String> apps = new ArrayList<String>();
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0))
			apps.add(info.packageName.toLowerCase());
		installedApps = apps;
	}

	/**
	 * getAdvertisingIdInfo blocks, hence the new thread. The callback runs on that worker thread,
	 * not the main one, and is never called when the lookup throws.
	 */
	public static void getAdvertisingId(final Context context, final Callback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					callback.callback(AdvertisingIdClient.getAdvertisingIdInfo(context).getId());
				} catch (Exception e) {
					Log.e(TAG, "Error getting advertising id: " + e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * The id is stored before it is forwarded, so advertisingId is already set when the optional
	 * callback runs; callback may be null.
	 */
	public static void storeAdvertisingId(Context context, final Callback callback) {
		getAdvertisingId(context, new Callback() {
			@Override
			public void callback(String id) {
				advertisingId = id;
				if (callback != null)
					callback.callback(id);
			}
		});
	}

	/**
	 * Copies the elements into a list, shuffles it with the default random source and returns a
	 * new array; the input array is only read.
	 */
	public static JSONArray shuffleJsonArray(JSONArray array) throws JSONException {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++)
			items.add(array.get(i));
		Collections.shuffle(items);
		return new JSONArray(items);
	}

	/** Posts params as a form to serverUrl + location; null when the server can't be reached. */
	public static HttpResponse HTTPPostRequest(String location, List<NameValuePair> params, Context context) {
		try {
			// The params are copied, so adding advertising_id leaves the caller's list as it was.
			List<NameValuePair> form = new ArrayList<NameValuePair>(params);
			form.add(new BasicNameValuePair("advertising_id", advertisingId));
			// location is appended as is: "v1/events/click" becomes serverUrl + "v1/events/click",
			// so serverUrl must end with a slash.
			HttpPost post = new HttpPost(serverUrl + location);
			post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			// Not HttpClients.createDefault(): under Robolectric android-all's own org.apache.http.conn.ssl
			// classes hide httpclient's, which breaks its SSL set-up; plain http works either way.
			return new DefaultHttpClient().execute(post);
		} catch (Exception e) {
			// Any failure, from encoding to connecting, ends here as null, which callers read as
			// no answer.
			Log.e(TAG, "Error posting to " + location + ": " + e);
			return null;
		}
	}
}
