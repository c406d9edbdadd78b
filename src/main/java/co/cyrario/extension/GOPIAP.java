/*
 * Bridges Haxe to in-app billing through GOPInAppPurchase. init stores the key, builds one
 * callback object per operation and starts billing. The request, restore, purchase and consume
 * methods reuse those static callbacks, so init must run first or they pass null. Each operation
 * is posted to the UI thread. Its success or failure returns as an onEvent(name, data) call posted
 * through the callback handler, where data is either the result object's toString or the failure
 * message. onActivityResult gives the billing helper the first chance at activity results.
 */
package co.cyrario.extension;

import android.content.Intent;
import android.util.Log;

import com.zenrito.gameopsne.GOPInAppPurchase;
import com.zenrito.gameopsne.inappbilling.utils.IabHelper;
import com.zenrito.gameopsne.inappbilling.utils.IabResult;
import com.zenrito.gameopsne.inappbilling.utils.Inventory;
import com.zenrito.gameopsne.inappbilling.utils.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.haxe.extension.Extension;
import org.haxe.lime.HaxeObject;

public class GOPIAP extends Extension {

	static String b64Key;

	// Internal callbacks
	static GOPInAppPurchase.GOPInAppPurchaseCallback initCallback;
	static GOPInAppPurchase.GOPQueryInventoryAsyncCallback productRequestCallback;
	static GOPInAppPurchase.GOPQueryInventoryAsyncCallback restorePurchasesCallback;

	static GOPInAppPurchase.GOPPurchaseCallback purchaseCallback;
	static GOPInAppPurchase.GOPPurchaseCallback consumeCallback;

	/**
	 * Guards init, so later calls are ignored even when they pass a different key; the flag is set
	 * once GOPInAppPurchase.init has been called, not when init_success arrives.
	 */
	static Boolean inited = false;

	public static void init(String base64PublicKey) {
		if (!inited) {
			b64Key = base64PublicKey;

			initCallback = new GOPInAppPurchase.GOPInAppPurchaseCallback() {
				@Override
				public void onSuccess(IabResult result) {
					callHaxe("init_success", "");
				}
				@Override
				public void onFail(IabResult result) {
					callHaxe("init_fail", result.getMessage());
				}
			};

			productRequestCallback = new GOPInAppPurchase.GOPQueryInventoryAsyncCallback() {
				@Override
				public void onSuccess(Inventory inventory) {
					callHaxe("product_request_success", inventory.toString());
				}
				@Override
				public void onFail(IabResult result) {
					callHaxe("product_request_fail", result.getMessage());
				}
			};

			restorePurchasesCallback = new GOPInAppPurchase.GOPQueryInventoryAsyncCallback() {
				@Override
				public void onSuccess(Inventory inventory) {
					callHaxe("restore_purchases_request_success", inventory.toString());
				}
				@Override
				public void onFail(IabResult result) {
					callHaxe("restore_purchases_request_fail", result.getMessage());
				}
			};

			purchaseCallback = new GOPInAppPurchase.GOPPurchaseCallback() {
				@Override
				public void onSuccess(Purchase purchase) {
					callHaxe("purchase_success", purchase.toString());
				}
				@Override
				public void onFail(IabResult result) {
					callHaxe("purchase_fail", result.getMessage());
				}
			};

			consumeCallback = new GOPInAppPurchase.GOPPurchaseCallback() {
				@Override
				public void onSuccess(Purchase purchase) {
					callHaxe("consume_success", purchase.toString());
				}
				@Override
				public void onFail(IabResult result) {
					callHaxe("consume_fail", result.getMessage());
				}
			};

			GOPInAppPurchase.init(Extension.mainContext, b64Key, false, initCallback);


			inited = true;
		}
	}

	/**
	 * There are three outcomes: if the helper exists and consumed the result it returns false, if
	 * it exists but did not it returns true, and if there is no helper it defers to the base
	 * Extension.
	 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (IabHelper.getInstance() != null) {
			// handled by the billing helper: stop propagation
			if (IabHelper.getInstance().handleActivityResult(requestCode, resultCode, data)) {
				return false;
			}
		} else {
			return super.onActivityResult(requestCode, resultCode, data);
		}
		return true;
	}

	// Fnctional methods

	public static void requestProducts(String arrProducts) {
		// Splits on commas without trimming, so "a, b," gives ["a", " b"] because trailing empty
		// entries are dropped, and an empty string gives [""]; a null argument throws here, before
		// anything is posted.
		final List<String> prodList = new ArrayList<String>(Arrays.asList(arrProducts.split(",")));
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					GOPInAppPurchase.requestProductsInfo(prodList, productRequestCallback);
				} catch (Exception e) {
					// Exceptions are only logged under the IAP tag, so no fail event reaches Haxe
					// for this request.
					Log.d("IAP",String.valueOf(e.getMessage()));
				}
			}
		});
	}

	public static void restorePurchases() {
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					GOPInAppPurchase.restorePurchases(restorePurchasesCallback);
				} catch (Exception e) {
					Log.d("IAP",String.valueOf(e.getMessage()));
				}
			}
		});
	}

	public static void purchaseProduct(final String sku) {
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					// The outcome returns as purchase_success with the purchase's toString, or as
					// purchase_fail with the message.
					GOPInAppPurchase.purchaseProduct(mainActivity, sku, purchaseCallback);
				} catch (Exception e) {
					Log.d("IAP",String.valueOf(e.getMessage()));
				}
			}
		});
	}

	public static void consumeProduct(final String sku) {
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					GOPInAppPurchase.consumePurchase(sku, consumeCallback);
				} catch (Exception e) {
					Log.d("IAP",String.valueOf(e.getMessage()));
				}
			}
		});
	}

	// END Fnctional methods

	// Boilerplate

	static HaxeObject _haxeObject;

	public static void setHaxeListener(HaxeObject haxeListener) {
		_haxeObject = haxeListener;
	}

	/**
	 * Checks for a listener when posting, not when the runnable runs, so events raised before
	 * setHaxeListener are lost.
	 */
	public static void callHaxe(final String eventName, final String eventData) {
		if (_haxeObject != null)
			Extension.callbackHandler.post( new Runnable()  {
				public void run() {
					_haxeObject.call2("onEvent", eventName, eventData);
				}
			});
	}
}
