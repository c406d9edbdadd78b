/*
 * Callbacks for the outcome of a rate-us prompt: a rating given, or none.
 */
package com.zenrito.kizicommonscreens.interfaces;

public interface RateUsCallbacks {

	void onUserRateAppCallBack(int rating);

	void onUserDidntRateCallback();
}
