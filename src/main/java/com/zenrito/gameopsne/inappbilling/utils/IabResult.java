package com.zenrito.gameopsne.inappbilling.utils;

/**
 * Outcome of a billing operation: a response code of the billing API (0 is success, negative
 * codes are the helper's own) and a message.
 */
public class IabResult {

	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public String getMessage() { return mMessage; }
	/**
	 * Only code 0 is success. Every other code, helper codes included, is a failure.
	 */
	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }

	public String toString() { return "IabResult: " + mMessage + " (response: " + mResponse + ")"; }
}
