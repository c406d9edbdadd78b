/*
 * Wraps the IabHelper singleton in static calls that turn its listener results into success or
 * fail callbacks. init must come first, because every other call goes through
 * IabHelper.getInstance(). restorePurchases and requestProductsInfo both run the private
 * queryInventoryAsync, with or without SKU details. Products and subscriptions both go through the
 * private purchaseProduct, chosen by a type string. consumePurchase chains two async steps: an
 * inventory restore, then consumeAsync on the purchase it finds. The query, purchase and consume
 * listeners report only while getInstance() is non-null, so results that arrive after disposal
 * reach neither callback.
 */
package com.zenrito.gameopsne;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zenrito.gameopsne.inappbilling.utils.IabHelper;
import com.zenrito.gameopsne.inappbilling.utils.IabResult;
import com.zenrito.gameopsne.inappbilling.utils.Inventory;
import com.zenrito.gameopsne.inappbilling.utils.Purchase;

import java.util.List;

public class GOPInAppPurchase {

	public interface GOPInAppPurchaseCallback {
		public void onSuccess(IabResult result);
		public void onFail(IabResult result);
	};

	public interface GOPQueryInventoryAsyncCallback {
		public void onSuccess(Inventory inventory);
		public void onFail(IabResult result);
	}

	public interface GOPPurchaseCallback {
		public void onSuccess(Purchase purchase);
		public void onFail(IabResult result);
	}

	static public String TAG = "GOPInAppPurchase";
	/**
	 * purchaseProduct compares the type with equals against MAKE_PURCHASE, so any other string,
	 * not just MAKE_SUBSCRIPTION, launches the subscription flow.
	 */
	static public String MAKE_PURCHASE = "MakePurchase";
	static public String MAKE_SUBSCRIPTION = "MakeSubscription";

	// Activity result request code
	public static final int RC_REQUEST = 10001;

	//### Init GOP in app purchase ###
	public static void init(Context ctx, String base64PublicKey, Boolean debug, final GOPInAppPurchaseCallback gopInitInAppPurchaseCallback) {

		IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				// Setup failures arrive here asynchronously, while exceptions thrown by
				// initInstance itself are reported through the catch below, so a caller handles
				// both cases in onFail.
				if (result.isSuccess()) {
					Log.i(TAG, "Succeed to init GOPInAppPurchase");
					gopInitInAppPurchaseCallback.onSuccess(result);
				}
				else {
					Log.i(TAG, "Failed to init GOPInAppPurchase: " + result.getMessage());
					gopInitInAppPurchaseCallback.onFail(result);
				}
			}
		};

		try {
			IabHelper.initInstance(ctx, base64PublicKey, debug, onIabSetupFinishedListener);
		} catch (Exception ex) {
			// IABHELPER_REMOTE_EXCEPTION marks a local exception rather than a billing result; the
			// exception message may be null.
			IabResult iabResult = new IabResult(IabHelper.IABHELPER_REMOTE_EXCEPTION, ex.getMessage());
			gopInitInAppPurchaseCallback.onFail(iabResult);
		}
	}

	//### Restore all purchases ###
	public static void restorePurchases(final GOPQueryInventoryAsyncCallback gopRestorePurchasesCallback) {
		// Passes false and ignores any SKU list, so only the owned purchases are queried;
		// consumePurchase relies on this inventory to find the purchase it consumes.
		queryInventoryAsync(null, gopRestorePurchasesCallback, false);
	}

	//### Get all products/subscriptions details ###
	public static void requestProductsInfo(List<String> moreSkus, final GOPQueryInventoryAsyncCallback gopRequestProductsInfoCallback) {
		// Passes true with the caller's SKU list, so the inventory also carries product details
		// for those SKUs.
		queryInventoryAsync(moreSkus, gopRequestProductsInfoCallback, true);
	}

	//### Purchase product ###
	public static void purchaseProduct(Activity activity, String productId, final GOPPurchaseCallback gopPurchaseProductCallback) {
		purchaseProduct(activity, productId, gopPurchaseProductCallback, MAKE_PURCHASE);
	}

	//### Purchase subscription ###
	public static void purchaseSubscription(Activity activity, String productId, final GOPPurchaseCallback gopPurchaseSubscriptionCallback) {
		purchaseProduct(activity, productId, gopPurchaseSubscriptionCallback, MAKE_SUBSCRIPTION);
	}

	//### Consume purchase ###
	public static void consumePurchase(final String purchaseId, final GOPPurchaseCallback gopConsumePurchaseCallback) {

		// Stage one of the consume flow: this callback receives the restored inventory, and its
		// onSuccess starts stage two, the consume call.
		GOPQueryInventoryAsyncCallback gopQueryInventoryAsyncCallback = new GOPQueryInventoryAsyncCallback() {
			@Override
			public void onFail(IabResult result) {
				gopConsumePurchaseCallback.onFail(result);
			}

			@Override
			public void onSuccess(Inventory inventory) {
				// Called when consumption is complete
				IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
					public void onConsumeFinished(Purchase purchase, IabResult result) {
						Log.i(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

						// if we were disposed of in the meantime, quit.
						if (IabHelper.getInstance() != null) {
							if (result.isSuccess()) {
								Log.i(TAG, "Consumption successful. Provisioning.");
								gopConsumePurchaseCallback.onSuccess(purchase);
							} else {
								gopConsumePurchaseCallback.onFail(result);
							}
							Log.i(TAG, "End consumption flow.");
						}
					}
				};

				try {
					// purchaseId is used as the key for Inventory.getPurchase. A null inventory or
					// a disposed helper throws here and is reported as IABHELPER_REMOTE_EXCEPTION
					// by the catch below.
					Purchase purchase = inventory.getPurchase(purchaseId);
					if (purchase != null) {
						IabHelper.getInstance().consumeAsync(purchase, mConsumeFinishedListener);
					} else {
						// -1000 separates "not owned" from the IABHELPER_REMOTE_EXCEPTION used for
						// thrown exceptions.
						IabResult iabResult = new IabResult(-1000, "Error: Can't consume unowned product");
						gopConsumePurchaseCallback.onFail(iabResult);
					}
				} catch (Exception ex) {
					IabResult iabResult = new IabResult(IabHelper.IABHELPER_REMOTE_EXCEPTION, ex.getMessage());
					gopConsumePurchaseCallback.onFail(iabResult);
				}
			}
		};

		try {
			// queryInventoryAsync already catches its own exceptions and reports them through the
			// callback, so this catch only guards whatever escapes that.
			restorePurchases(gopQueryInventoryAsyncCallback);
		} catch (Exception ex) {
			IabResult iabResult = new IabResult(IabHelper.IABHELPER_REMOTE_EXCEPTION, ex.getMessage());
			gopConsumePurchaseCallback.onFail(iabResult);
		}
	}

	private static void queryInventoryAsync(List<String> moreSkus, final GOPQueryInventoryAsyncCallback gopRequestProductsInfoCallback, boolean querySkuDetails) {

		IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

				// Have we been disposed of in the meantime? If so, quit.
				if (IabHelper.getInstance() != null) {

					if (result.isSuccess()) {
						// A successful result may carry a null inventory. Only the log falls back
						// to an empty string; onSuccess still receives the null.
						String s = inventory != null ? inventory.toString() : "";
						Log.i(TAG, "Succeed to query inventory: " + s);
						gopRequestProductsInfoCallback.onSuccess(inventory);
					}
					else {
						Log.i(TAG, "Failed to query inventory: " + result.getMessage());
						gopRequestProductsInfoCallback.onFail(result);
					}
				}
			}
		};

		try {
			if (querySkuDetails) {
				// IabHelper.getInstance() is null before init or after disposal; the resulting
				// NullPointerException lands in the catch below as an IABHELPER_REMOTE_EXCEPTION failure.
				IabHelper.getInstance().queryInventoryAsync(true, moreSkus, queryInventoryFinishedListener);
			} else {
				// A restore asks for no SKU details, so the list is null whatever the caller
				// holds.
				IabHelper.getInstance().queryInventoryAsync(false, null, queryInventoryFinishedListener);
			}
		} catch (Exception ex) {
			IabResult iabResult = new IabResult(IabHelper.IABHELPER_REMOTE_EXCEPTION, ex.getMessage());
			gopRequestProductsInfoCallback.onFail(iabResult);
		}
	}

	private static void purchaseProduct(Activity activity, String productId, final GOPPurchaseCallback gopPurchaseProductCallback, String purchaseType) {

		IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				Log.i(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

				// if we were disposed of in the meantime, quit.
				if (IabHelper.getInstance() != null) {

					// Failure includes a user cancel or an error result from the helper. Only on
					// success is the Purchase object passed on.
					if (result.isFailure()) {
						gopPurchaseProductCallback.onFail(result);
					} else {
						Log.i(TAG, "Purchase successful.");
						gopPurchaseProductCallback.onSuccess(purchase);
					}
				}
			}
		};

		try {
			if (purchaseType.equals(MAKE_PURCHASE)) {
				// RC_REQUEST is the activity request code for the purchase flow, shared by product
				// and subscription launches.
				IabHelper.getInstance().launchPurchaseFlow(activity, productId, RC_REQUEST, mPurchaseFinishedListener);
			} else {
				IabHelper.getInstance().launchSubscriptionPurchaseFlow(activity, productId, RC_REQUEST, mPurchaseFinishedListener);
			}
		} catch (Exception ex) {
			IabResult iabResult = new IabResult(IabHelper.IABHELPER_REMOTE_EXCEPTION, ex.getMessage());
			gopPurchaseProductCallback.onFail(iabResult);
		}
	}
}
