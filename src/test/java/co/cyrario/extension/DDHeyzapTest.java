/*
 * Robolectric tests of DDHeyzap's interstitial and rewarded calls, run in a set-up MainActivity
 * with a Start.Game recording the events sent to Haxe. Each call is followed by draining the main
 * looper, so events posted there are recorded before the whole event list is compared.
 */
package co.cyrario.extension;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zenrito.chimpsahoy.MainActivity;
import com.zenrito.chimpsahoy.Start;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DDHeyzapTest {

	private final Start.Game game = new Start.Game();

	@Before
	public void open() {
		Robolectric.buildActivity(MainActivity.class).setup();
		DDHeyzap.setHaxeListener(game);
	}

	/**
	 * Runs the tasks queued on the main looper so far.
	 */
	private void idle() {
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void interstitialIsFetchedShownOnceAndReported() {
		assertFalse(DDHeyzap.isInterstitialReady("lvl"));
		DDHeyzap.showInterstitial("lvl");
		idle();
		DDHeyzap.fetchInterstitial("lvl");
		idle();
		assertTrue(DDHeyzap.isInterstitialReady("lvl"));
		DDHeyzap.showInterstitial("lvl");
		idle();
		DDHeyzap.showInterstitial("lvl");
		idle();
		assertEquals(asList("interstitial_failed_show \"lvl\"", "interstitial_ready \"lvl\"", "interstitial_show \"lvl\"",
				"audio_started \"\"", "audio_finished \"\"", "interstitial_hide \"lvl\"", "interstitial_failed_show \"lvl\""), game.events);
	}

	@Test
	public void rewardedCompletesAndKeepsTagsApart() {
		DDHeyzap.fetchIncentivized("bonus");
		idle();
		assertTrue(DDHeyzap.isIncentivizedReady("bonus"));
		assertFalse(DDHeyzap.isIncentivizedReady("other"));
		assertFalse(DDHeyzap.isInterstitialReady("bonus"));
		DDHeyzap.showIncentivized("bonus");
		idle();
		assertEquals(asList("incentivized_ready \"bonus\"", "incentivized_show \"bonus\"", "audio_started \"\"",
				"incentivized_complete \"bonus\"", "audio_finished \"\"", "incentivized_hide \"bonus\""), game.events);
	}
}
