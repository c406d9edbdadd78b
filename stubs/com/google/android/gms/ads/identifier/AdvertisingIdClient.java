// Stand-in for Google Play services' AdvertisingIdClient: the device's advertising id is a random
// id made once and kept for the device (this process).
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

	private static final String deviceId = UUID.randomUUID().toString();

	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
		return new Info(deviceId);
	}

	/**
	 * Lacks Play services' limit-ad-tracking flag.
	 */
	public static final class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
