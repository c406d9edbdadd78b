/*
 * Runs GOPZenritoAds end to end against a local AdServer. Each test points Tools.serverUrl at that
 * server, resets the static ad state and the ZenritoAds preferences, and records Haxe events as
 * "name:data". Tests install packages through the shadow package manager to steer which campaign
 * is chosen. They then check the events, AdsManager's metadata, the interstitial's layout and the
 * events the server received.
 */
package co.cyrario.extension;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenrito.chimpsahoy.MainActivity;
import com.zenrito.funtomicadssdk.AdsManager;
import com.zenrito.funtomicadssdk.InterstitialActivity;
import com.zenrito.funtomicadssdk.R;
import com.zenrito.funtomicadssdk.Tools;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;

import org.haxe.lime.HaxeObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GOPZenritoAdsTest {

	private final List<String> events = new ArrayList<String>();
	private AdServer server;
	private Activity main;

	@Before
	public void setUp() {
		// A fresh server for each test, stopped in tearDown.
		server = AdServer.start();
		Tools.serverUrl = server.url();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		GOPZenritoAds.setHaxeListener(new HaxeObject() {
			@Override
			public Object call2(String function, Object name, Object data) {
				events.add(name + ":" + data);
				return null;
			}
		});
		// Static state and stored campaigns left by earlier tests are cleared, so each test
		// fetches campaigns afresh.
		GOPZenritoAds.inited = false;
		AdsManager.nextAdMetadata = null;
		AdsManager.displayingAdMetadata = null;
		main.getSharedPreferences("ZenritoAds", Context.MODE_PRIVATE).edit().clear().commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Lets background work and the main looper's clock run until count items of the list start with prefix. */
	private void waitFor(List<String> list, String prefix, int count) throws Exception {
		// Up to 100 rounds of a 50 ms sleep plus 100 ms of looper time, about 5 s real and 10 s of
		// posted delays. It then asserts the exact count, so too many matches fail as well.
		for (int i = 0; i < 100 && count(list, prefix) < count; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals(list.toString(), count, count(list, prefix));
	}

	private static int count(List<String> list, String prefix) {
		int n = 0;
		// The list is copied first, since other threads may add to it while it is counted.
		for (String s : new ArrayList<String>(list)) if (s.startsWith(prefix)) n++;
		return n;
	}

	/**
	 * Packages are installed before init, so they are in place when the ad code reads the
	 * installed apps.
	 */
	private void request(String... installed) throws Exception {
		for (String name : installed) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			shadowOf(main.getPackageManager()).installPackage(info);
		}
		GOPZenritoAds.init();
		GOPZenritoAds.requestAd();
	}

	/**
	 * displayAd only starts InterstitialActivity, so the test builds the activity from that intent
	 * itself. It then waits for one more ad_started, which InterstitialActivity sends once the ad
	 * has loaded.
	 */
	private Activity show() throws Exception {
		int started = count(events, "ad_started:");
		GOPZenritoAds.displayAd();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());
		Activity ad = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
		waitFor(events, "ad_started:", started + 1);
		return ad;
	}

	@Test
	public void requestAd_preloadsACampaignWhoseAppIsNotInstalled() throws Exception {
		// With pirateisland installed, the chosen campaign is jungleraft, the one whose app is not
		// installed.
		request("com.example.pirateisland");
		waitFor(events, "ad_ready:", 1);
		assertEquals("com.example.jungleraft", AdsManager.nextAdMetadata.getString("package_name"));
		// The campaign's asset name becomes an address on the test server.
		assertEquals(server.url() + "portrait.png", AdsManager.nextAdMetadata.getString("static_portrait_url"));
	}

	@Test
	public void requestAd_sendsErrorLoadingAdAsset_thenNoCrossPromotionAdOnceEveryAppIsInstalled() throws Exception {
		// The portrait now names a file the server lacks, so loading the asset fails and an error
		// event reaches the server.
		server.campaigns = server.campaigns.replace("\"portrait.png\"", "\"missing.png\"");
		request();
		waitFor(events, "ad_error:Error loading ad asset", 1);
		assertNull(AdsManager.nextAdMetadata);
		waitFor(server.events, "error {source_app=com.zenrito.chimpsahoy, target_app=com.example.", 1);

		// Reset so that init runs again and sees the newly installed apps; with every target app
		// installed, no campaign remains.
		GOPZenritoAds.inited = false;
		request("com.example.jungleraft", "com.example.pirateisland");
		waitFor(events, "ad_error:No Cross Promotion Ad", 1);
		assertEquals(0, count(events, "ad_ready:"));
	}

	@Test
	public void requestAd_sendsOneErrorWhenTheStoredCampaignsAreBrokenAndTheServerFails() throws Exception {
		GOPZenritoAds.init();
		// Unparsable stored campaigns and an empty server answer: exactly one ad_error and one
		// server error are expected.
		main.getSharedPreferences("ZenritoAds", Context.MODE_PRIVATE).edit().putString("adCampaigns", "[").commit();
		server.campaigns = "";
		GOPZenritoAds.requestAd();
		waitFor(server.events, "error {source_app=com.zenrito.chimpsahoy, message=", 1);
		waitFor(events, "ad_error:", 1);
		// A grace period, so that a second ad_error would be caught.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(events.toString(), 1, count(events, "ad_error:"));
	}

	@Test
	public void displayAd_showsTheAdReportsAnImpressionAndClosesOnTheCloseButton() throws Exception {
		// With no ad ready, displayAd cannot open the activity.
		GOPZenritoAds.displayAd();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(events.toString(), events.get(0).startsWith("ad_error:Error opening ad activity"));

		request();
		waitFor(events, "ad_ready:", 1);
		Activity ad = show();
		waitFor(server.events, "impression ", 1);
		View close = ad.findViewById(R.id.closeButton);
		assertEquals(View.VISIBLE, close.getVisibility());
		close.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ad_closed:", events.get(events.size() - 1));
		assertTrue(ad.isFinishing());
	}

	@Test
	public void closeButton_takesItsSizeAndMarginsFromTheCampaign_cappedAt18mm() throws Exception {
		// Robolectric's screen: 320x470 px at 160 dpi in portrait, 470x320 in landscape
		request("com.example.pirateisland");
		waitFor(events, "ad_ready:", 1);
		// 0.25 * 320 = 80 px; top 0.1 * 470 - 80 / 2 = 7; right 0.2 * 320 - 40 = 24
		assertPlaced(show(), 80, 7, 24);
		// 0.3 * 470 = 141 px = 22 mm, capped at 18 mm = 113 px; top 0.2 * 320 - 56.5 = 7; right 0.15 * 470 - 56.5 = 14
		RuntimeEnvironment.setQualifiers("land");
		assertPlaced(show(), 113, 7, 14);
	}

	/**
	 * Width, height, top and right margin are compared as one array, so a failure shows all four.
	 */
	private static void assertPlaced(Activity ad, int size, int top, int right) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) ad.findViewById(R.id.closeButton).getLayoutParams();
		assertArrayEquals(new int[] {size, size, top, right}, new int[] {params.width, params.height, params.topMargin, params.rightMargin});
	}

	@Test
	public void tapOnTheAd_opensTheStorePageWithTheReferrer() throws Exception {
		request("com.example.pirateisland");
		waitFor(events, "ad_ready:", 1);
		// Saved before show, since the referrer and the click event must carry this same
		// impression id.
		String impression = AdsManager.nextAdMetadata.getString("impression_id");
		Activity ad = show();
		ad.findViewById(R.id.adImageView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The referrer is the URL-encoded utm string: the source app, 101 (the campaign id) as
		// medium, 201 (the creative id) as term, the impression id inside content, and 101_201 as
		// campaign.
		assertEquals("market://details?id=com.example.jungleraft&referrer=" + URLEncoder.encode("utm_source=com.zenrito.chimpsahoy&utm_medium=101"
				+ "&utm_term=201&utm_content=2||" + impression + "||STATIC_INTERSTITIAL&utm_campaign=101_201", "UTF-8"), store.getDataString());
		// A tap reports ad_clicked and then closes the ad.
		assertEquals("[ad_clicked:, ad_closed:]", events.subList(events.size() - 2, events.size()).toString());
		assertTrue(ad.isFinishing());
		// The click event reaches the server asynchronously, so it is awaited last.
		waitFor(server.events, "click {source_app=com.zenrito.chimpsahoy, target_app=com.example.jungleraft, campaign_id=101, creative_id=201, impression_id=" + impression, 1);
	}
}
