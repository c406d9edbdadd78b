package com.zenrito.gameopsne.inappbilling.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item, as the billing service's purchase data JSON describes it (checked against its signature by IabHelper).
 */
public class Purchase {

	String mItemType;
	String mSku;
	String mToken;
	String mOriginalJson;

	public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// optString gives "" for an absent field, never null.
		mSku = o.optString("productId");
		// The token is taken from "token", else from "purchaseToken", else it is "".
		mToken = o.optString("token", o.optString("purchaseToken"));
	}

	public String getItemType() { return mItemType; }
	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public String getOriginalJson() { return mOriginalJson; }

	@Override
	public String toString() { return mOriginalJson; }
}
