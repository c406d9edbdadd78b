/*
 * Collects what IabHelper's inventory query finds: SKU details and owned purchases, each keyed by
 * product id in insertion order. toString renders both as one JSON object. A later entry with the
 * same id replaces the earlier one but keeps its first position.
 */
package com.zenrito.gameopsne.inappbilling.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SKU details and owned purchases, by SKU. toString() is the JSON text Haxe receives:
 * {"details":[...],"purchases":[...]}.
 */
public class Inventory {

	Map<String, JSONObject> mSkuMap = new LinkedHashMap<String, JSONObject>();
	Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

	void addSkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSkuMap.put(o.getString("productId"), o);
	}

	void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }

	@Override
	public String toString() {
		try {
			JSONArray purchases = new JSONArray();
			// Each purchase is output as its original JSON parsed again, so every field the
			// service sent is kept.
			for (Purchase p : mPurchaseMap.values()) purchases.put(new JSONObject(p.getOriginalJson()));
			return new JSONObject().put("details", new JSONArray(mSkuMap.values())).put("purchases", purchases).toString();
		} catch (JSONException e) {
			// JSON errors become unchecked, so toString never returns partial text.
			throw new RuntimeException(e);
		}
	}
}
