/*
 * Drives in-app billing through MainActivity and GOPIAP against the store installed by
 * Start.registerPlayStore, recording each Haxe call as "name:data". Each test generates a fresh
 * RSA key pair and gives only the public half to GOPIAP.init, so a purchase signed with anything
 * else fails verification.
 */
package co.cyrario.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.PlayStoreStandIn;
import com.zenrito.chimpsahoy.MainActivity;
import com.zenrito.chimpsahoy.Start;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import org.haxe.lime.HaxeObject;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 7-11: in-app billing through MainActivity and GOPIAP, against the Play Store's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GOPIAPTest {

	/**
	 * Purchase data for an owned coins_100; productId and purchaseToken are the fields Purchase
	 * reads.
	 */
	static final String OWNED = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.zenrito.chimpsahoy\",\"productId\":\"coins_100\",\"purchaseTime\":0,\"purchaseState\":0,\"purchaseToken\":\"tok1\"}";

	final Application app = RuntimeEnvironment.getApplication();
	final List<String> events = new ArrayList<String>();
	PlayStoreStandIn store;
	Activity activity;
	String key;

	@Before
	public void setUp() throws Exception {
		// GOPIAP keeps static state, so it is reset before each test.
		GOPIAP.inited = false;
		GOPIAP._haxeObject = null;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A 2048-bit key, matching the 256-byte signatures the tests below send.
		generator.initialize(2048);
		key = Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
	}

	void open(boolean withStore) {
		// Without the store the bind finds no service, which initFailsWithoutABillingService
		// relies on.
		if (withStore) store = Start.registerPlayStore(app);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		GOPIAP.setHaxeListener(new HaxeObject() {
			@Override
			public Object call2(String function, Object name, Object data) {
				events.add(name + ":" + data);
				return null;
			}
		});
	}

	void openAndInit() throws Exception {
		open(true);
		GOPIAP.init(key);
		assertEquals("init_success:", next());
	}

	/**
	 * Polls up to 200 times at 20 ms (about 4 s), draining the main looper, and returns the oldest
	 * event, or null if none came.
	 */
	String next() throws Exception {
		for (int i = 0; i < 200 && events.isEmpty(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return events.isEmpty() ? null : events.remove(0);
	}

	@Test
	public void initSucceedsWithThePlayStore() throws Exception {
		openAndInit();
	}

	@Test
	public void requestProductsGivesTheKnownSkusDetails() throws Exception {
		openAndInit();
		GOPIAP.requestProducts("coins_100,coins_500,nosuch");
		String event = next();
		assertTrue(event, event.startsWith("product_request_success:{\"details\":[{\"productId\":\"coins_100\""));
		// 24 is the length of "product_request_success:", so the rest is the inventory JSON.
		JSONObject inventory = new JSONObject(event.substring(24));
		assertEquals("coins_500", inventory.getJSONArray("details").getJSONObject(1).getString("productId"));
		// The store does not know nosuch, so only two of the three SKUs come back, in the order
		// asked.
		assertEquals(2, inventory.getJSONArray("details").length());
		assertEquals(0, inventory.getJSONArray("purchases").length());
	}

	@Test
	public void restoreGivesNoPurchases() throws Exception {
		openAndInit();
		GOPIAP.restorePurchases();
		assertEquals("restore_purchases_request_success:{\"details\":[],\"purchases\":[]}", next());
	}

	@Test
	public void purchaseOpensTheBuyScreenAndItsCancelFails() throws Exception {
		openAndInit();
		GOPIAP.purchaseProduct("coins_100");
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
		// 10001 is the request code GOPIAP passes to the purchase flow.
		assertEquals(10001, buy.requestCode);
		// A cancel with no data maps to IABHELPER_USER_CANCELLED and "User canceled."
		shadowOf(activity).receiveResult(buy.intent, Activity.RESULT_CANCELED, null);
		assertEquals("purchase_fail:User canceled.", next());
	}

	@Test
	public void consumeOfAnUnownedProductFails() throws Exception {
		openAndInit();
		GOPIAP.consumeProduct("coins_100");
		// The store holds no purchase, so the consume fails before reaching the service.
		assertEquals("consume_fail:Error: Can't consume unowned product", next());
	}

	@Test
	public void initFailsWithoutABillingService() throws Exception {
		open(false);
		GOPIAP.init(key);
		assertEquals("init_fail:billing service unavailable", next());
		// Calls after a failed setup hit checkSetupDone, whose message reaches Haxe as the failure
		// text.
		GOPIAP.requestProducts("coins_100");
		assertEquals("product_request_fail:IAB helper is not set up.", next());
	}

	@Test
	public void onlyThePurchaseFlowsResultIsTakenAndOnlyWithAValidSignature() throws Exception {
		openAndInit();
		GOPIAP.purchaseProduct("coins_100");
		shadowOf(Looper.getMainLooper()).idle();
		// GOPIAP.onActivityResult answers true, yet no event follows: IabHelper ignores a foreign
		// request code and keeps the flow pending for the real result.
		assertTrue(new GOPIAP().onActivityResult(42, Activity.RESULT_OK, null));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(events.isEmpty());
		// A result that reports success still fails, because its signature was not made with the
		// test's key.
		Intent forged = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", OWNED)
				.putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(new byte[256], Base64.NO_WRAP));
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, forged);
		assertEquals("purchase_fail:Signature verification failed.", next());
	}

	@Test
	public void anOwnedPurchaseWithABadSignatureIsRefused() throws Exception {
		open(true);
		// The store now holds one owned purchase whose signature does not match the key.
		store.addOwnedPurchase(OWNED, Base64.encodeToString(new byte[256], Base64.NO_WRAP));
		GOPIAP.init(key);
		assertEquals("init_success:", next());
		GOPIAP.restorePurchases();
		// The failed verification ends the inventory query, so restore reports it rather than an
		// empty list.
		assertEquals("restore_purchases_request_fail:Signature verification failed.", next());
		GOPIAP.consumeProduct("coins_100");
		// Consume fails the same way, and the store still lists the purchase afterwards, so
		// nothing was consumed.
		assertEquals("consume_fail:Signature verification failed.", next());
		assertEquals(1, store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
	}
}
