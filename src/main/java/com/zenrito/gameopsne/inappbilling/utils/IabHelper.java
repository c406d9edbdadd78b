/*
 * Wraps the billing service for one app-wide instance. initInstance binds to the service and
 * reports setup through a listener, after which the inventory, purchase and consume calls may run.
 * Inventory queries and consumes make their service calls on a new thread and post the listener
 * call to the main looper through mHandler. The purchase flow instead starts the buy screen and
 * ends in handleActivityResult, to which the host activity must pass its results. mService is the
 * set-up flag: it is null before the service connects and after it disconnects, and checkSetupDone
 * throws then.
 */
package com.zenrito.gameopsne.inappbilling.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton over Google Play's in-app billing service, API 3. Every purchase must pass the
 * SHA1withRSA check against the app's Base64 public key before it is reported.
 */
public class IabHelper {

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	// Billing API codes and the helper's own
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/**
	 * Replaced on each initInstance call; getInstance returns null until the first one.
	 */
	static IabHelper sInstance;

	Context mContext;
	String mSignatureBase64;
	IInAppBillingService mService;
	/**
	 * Bound to the main looper, so async results reach listeners on the UI thread, whichever
	 * thread produced them.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * mRequestCode, mPurchasingItemType and mPurchaseListener describe the one purchase in flight.
	 * Starting another flow overwrites them, so only the latest flow's result is matched.
	 */
	int mRequestCode;
	String mPurchasingItemType;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public static IabHelper getInstance() {
		return sInstance;
	}

	public static void initInstance(Context ctx, String base64PublicKey, boolean debug, final OnIabSetupFinishedListener listener) {
		// sInstance is assigned before binding, so getInstance already returns this helper while
		// setup is pending. The application context keeps the binding apart from any activity's
		// lifetime.
		final IabHelper h = sInstance = new IabHelper();
		h.mContext = ctx.getApplicationContext();
		h.mSignatureBase64 = base64PublicKey;
		ServiceConnection conn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				h.mService = IInAppBillingService.Stub.asInterface(service);
				// r starts as billing unavailable, so a null binder reports failure. The 3 passed
				// to every service call is the billing API version.
				int r = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (h.mService != null) r = h.mService.isBillingSupported(3, h.mContext.getPackageName(), "inapp");
				} catch (Exception e) {
					r = IABHELPER_REMOTE_EXCEPTION;
				}
				// The message is picked from mService first, then from r. A null service gives
				// "billing service unavailable" and r == 0 gives "Setup successful."; any other
				// code, IABHELPER_REMOTE_EXCEPTION included, gives "Billing v3 not supported."
				listener.onIabSetupFinished(new IabResult(r, h.mService == null ? "billing service unavailable" : r == 0 ? "Setup successful." : "Billing v3 not supported."));
			}

			public void onServiceDisconnected(ComponentName name) {
				// Later calls then fail checkSetupDone until the service connects again.
				h.mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// bindService returns false when no service matches the intent. onServiceConnected then
		// never runs, so the failure is reported here, on the caller's thread.
		if (!h.mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE))
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "billing service unavailable"));
	}

	void checkSetupDone() {
		if (mService == null) throw new IllegalStateException("IAB helper is not set up.");
	}

	static int getResponseCode(Bundle b) {
		// A missing bundle or a missing RESPONSE_CODE counts as OK (0). The value is read as any
		// Number, so both Integer and Long work.
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}

	/**
	 * True only when signature is a valid SHA1withRSA signature of signedData under the key in
	 * mSignatureBase64. A malformed key, bad Base64 or null signedData gives false instead of
	 * throwing.
	 */
	boolean verify(String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * On a worker thread it queries owned in-app items, then subscriptions, then, when
	 * querySkuDetails is true, in-app and subscription details. Each step runs only if the one
	 * before returned 0, so the first non-zero code becomes the result, and the partly filled
	 * inventory is still passed on.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		checkSetupDone();
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				int r;
				try {
					r = queryPurchases(inv, "inapp");
					if (r == 0) r = queryPurchases(inv, "subs");
					if (r == 0 && querySkuDetails) r = querySkuDetails("inapp", inv, moreSkus);
					if (r == 0 && querySkuDetails) r = querySkuDetails("subs", inv, moreSkus);
				} catch (Exception e) {
					// RemoteExceptions and JSONExceptions from parsing purchases or details all
					// become IABHELPER_REMOTE_EXCEPTION.
					r = IABHELPER_REMOTE_EXCEPTION;
				}
				// For example, a purchase that fails verify gives -1003 and "Signature
				// verification failed."; every other non-zero code shares "Error refreshing
				// inventory."
				final IabResult result = new IabResult(r, r == 0 ? "Inventory refresh successful."
						: r == IABHELPER_VERIFICATION_FAILED ? "Signature verification failed." : "Error refreshing inventory.");
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * Pages through owned items of one type: each getPurchases call gives a page and a
	 * continuation token, and the loop stops on a null or empty token. A page with a non-zero
	 * code, or an item that fails verify, ends the query with that code, and the items added
	 * before it stay in inv.
	 */
	int queryPurchases(Inventory inv, String itemType) throws Exception {
		String continueToken = null;
		do {
			Bundle owned = mService.getPurchases(3, mContext.getPackageName(), itemType, continueToken);
			if (getResponseCode(owned) != 0) return getResponseCode(owned);
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			for (int i = 0; i < data.size(); i++) {
				// Purchase data and signatures are paired by index.
				if (!verify(data.get(i), signatures.get(i))) return IABHELPER_VERIFICATION_FAILED;
				inv.addPurchase(new Purchase(itemType, data.get(i)));
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continueToken != null && continueToken.length() > 0);
		return 0;
	}

	/**
	 * Asks for details of the owned SKUs of this type plus moreSkus, without duplicates. With
	 * owned coins_100 and moreSkus [coins_100, coins_500], it asks for [coins_100, coins_500]. An
	 * empty list skips the service call and counts as success.
	 */
	int querySkuDetails(String itemType, Inventory inv, List<String> moreSkus) throws Exception {
		ArrayList<String> skus = new ArrayList<String>();
		for (Purchase p : inv.mPurchaseMap.values())
			if (p.getItemType().equals(itemType)) skus.add(p.getSku());
		if (moreSkus != null)
			for (String sku : moreSkus) if (!skus.contains(sku)) skus.add(sku);
		if (skus.isEmpty()) return 0;
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), itemType, query);
		if (getResponseCode(details) != 0) return getResponseCode(details);
		// Each detail is stored under its productId, so a SKU that the store leaves out of
		// DETAILS_LIST gets no entry.
		for (String json : details.getStringArrayList("DETAILS_LIST")) inv.addSkuDetails(json);
		return 0;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) throws Exception {
		launchPurchaseFlow(act, sku, "inapp", requestCode, listener);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) throws Exception {
		launchPurchaseFlow(act, sku, "subs", requestCode, listener);
	}

	/**
	 * If getBuyIntent answers non-zero, the listener is called at once on the caller's thread and
	 * nothing starts. Otherwise the flow state is saved before the buy screen opens, so
	 * handleActivityResult can match the result.
	 */
	void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener) throws Exception {
		checkSetupDone();
		Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, "");
		if (getResponseCode(buy) != 0) {
			listener.onIabPurchaseFinished(new IabResult(getResponseCode(buy), "Unable to buy item"), null);
			return;
		}
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		mPurchasingItemType = itemType;
		act.startIntentSenderForResult(((PendingIntent) buy.getParcelable("BUY_INTENT")).getIntentSender(), requestCode, new Intent(), 0, 0, 0);
	}

	/** Answers false for a result that is not the purchase flow's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// A result with another request code, or one that comes when no flow is pending, is left
		// to the caller.
		if (requestCode != mRequestCode || listener == null) return false;
		// Cleared before the listener runs, so each flow gets one answer and a repeated result is
		// ignored.
		mPurchaseListener = null;
		int response = getResponseCode(data == null ? null : data.getExtras());
		// A cancel, a non-zero RESPONSE_CODE or missing data all fail. The code is the service's
		// when it is non-zero, else IABHELPER_USER_CANCELLED, and "User canceled." is used only
		// for RESULT_CANCELED. So RESULT_OK with null data gives -1005 and "Problem purchasing
		// item."
		if (resultCode != Activity.RESULT_OK || response != 0 || data == null) {
			listener.onIabPurchaseFinished(new IabResult(response != 0 ? response : IABHELPER_USER_CANCELLED,
					resultCode == Activity.RESULT_CANCELED ? "User canceled." : "Problem purchasing item."), null);
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			Purchase purchase = null;
			try {
				// A Purchase is built only from data that passed verify. A failed check or a JSON
				// error both leave purchase null and report IABHELPER_VERIFICATION_FAILED.
				if (verify(purchaseData, signature)) purchase = new Purchase(mPurchasingItemType, purchaseData);
			} catch (Exception e) {
			}
			listener.onIabPurchaseFinished(purchase != null ? new IabResult(0, "Success")
					: new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), purchase);
		}
		return true;
	}

	/**
	 * Consumes by the purchase's token on a worker thread and posts the result to the main thread.
	 * Only code 0 is success, and a RemoteException or any other failure reports
	 * IABHELPER_REMOTE_EXCEPTION.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone();
		new Thread(new Runnable() {
			public void run() {
				int r;
				try {
					r = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
				} catch (Exception e) {
					r = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(r, (r == 0 ? "Consumed sku " : "Error consuming sku ") + purchase.getSku());
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}
}
