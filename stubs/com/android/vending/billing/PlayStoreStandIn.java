// Stand-in for the Play Store's in-app billing service: sells the products in products.json, unpaid;
// a purchase is owned only when a test adds one with addOwnedPurchase.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlayStoreStandIn extends IInAppBillingService.Stub {

	final Context context;
	final Map<String, JSONObject> products = new HashMap<String, JSONObject>();
	final ArrayList<String[]> owned = new ArrayList<String[]>();

	public PlayStoreStandIn(Context context) {
		this.context = context;
		try {
			JSONArray list = new JSONArray(new String(getClass().getResourceAsStream("products.json").readAllBytes(), "UTF-8"));
			for (int i = 0; i < list.length(); i++) products.put(list.getJSONObject(i).getString("productId"), list.getJSONObject(i));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public synchronized void addOwnedPurchase(String purchaseJson, String signature) {
		owned.add(new String[] {purchaseJson, signature});
	}

	boolean known(String sku, String type) {
		return products.containsKey(sku) && products.get(sku).optString("type").equals(type);
	}

	static String field(String json, String name) {
		try {
			return new JSONObject(json).optString(name);
		} catch (Exception e) {
			return "";
		}
	}

	static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && (type.equals("inapp") || type.equals("subs")) ? 0 : 3;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			if (known(sku, type)) details.add(products.get(sku).toString());
		Bundle b = response(0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!known(sku, type)) return response(4);
		// The developer payload is dropped and buying never adds a purchase to owned, whereas Play
		// records a purchase along with its payload.
		Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
		Bundle b = response(0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	/**
	 * This stub ignores continuationToken and returns every owned purchase at once with no
	 * INAPP_CONTINUATION_TOKEN, where Play pages long lists.
	 */
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] p : owned) {
			if (!known(field(p[0], "productId"), type)) continue;
			skus.add(field(p[0], "productId"));
			data.add(p[0]);
			signatures.add(p[1]);
		}
		Bundle b = response(0);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (String[] p : owned) {
			if (field(p[0], "purchaseToken").equals(purchaseToken)) {
				owned.remove(p);
				return 0;
			}
		}
		return 8;
	}
}
