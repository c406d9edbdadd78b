/*
 * Robolectric tests of KiziExtension's splash, back dialog and rate dialog, run against a real
 * MainActivity on the paused main looper. setUp clears the splash state, installs a HaxeObject
 * that records each callback in events, builds the activity and runs what it posted. Each test
 * opens a dialog through a KiziExtension call, taps views with tap and moves the virtual clock
 * with idle. It then checks images by resource id, the recorded events and the URL of the next
 * started activity.
 */
package co.cyrario.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenrito.chimpsahoy.MainActivity;
import com.zenrito.kizicommonscreens.KiziCommonScreens;
import com.zenrito.kizicommonscreens.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.haxe.lime.HaxeObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KiziExtensionTest {

	/**
	 * Page the rate dialog opens for four or five stars; lower ratings start nothing at rating
	 * time.
	 */
	private static final String STORE = "https://play.google.com/store/apps/details?id=com.zenrito.chimpsahoy";
	private final List<String> events = new ArrayList<String>();
	private MainActivity activity;

	@Before
	public void setUp() {
		// The flag is static and outlives a test, so it is cleared here so that this test's
		// MainActivity shows the splash.
		KiziExtension.seenSplash = false;
		KiziCommonScreens.hideSplash();
		KiziExtension.setHaxeListener(new HaxeObject() {
			@Override
			public Object call2(String function, Object name, Object data) {
				events.add(name + "/" + data);
				return null;
			}
		});
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// idle(0) runs tasks already due without moving the clock, so the splash posted during
		// creation gets shown.
		idle(0);
	}

	private static void idle(long ms) {
		// The main looper is paused: this advances its clock by ms and runs each task that falls
		// due on the way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static int res(View image) {
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	/** Taps as a finger would: a view that is not clickable ignores it. */
	private static boolean tap(Dialog dialog, int id) {
		View view = dialog.findViewById(id);
		// The clickable check comes first, so a disabled button gives false and its listener never
		// runs; an id not in the dialog throws NullPointerException.
		boolean taken = view.isClickable() && view.performClick();
		idle(0);
		return taken;
	}

	private static Dialog open(Runnable call) {
		call.run();
		idle(0);
		return ShadowDialog.getLatestDialog();
	}

	private static String started() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// getNextStartedActivity takes the intent off the queue, so each call reports the next
		// one, or null when none is left.
		return intent == null ? null : intent.getDataString();
	}

	@Test
	public void splashShowsAtStartForTenSecondsAndOnCall() {
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		assertEquals(R.drawable.splash, res(((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0)));
		idle(9000);
		assertTrue(splash.isShowing());
		// Still shown at 9000 ms but gone at 10000 ms, so the start timeout lies in (9000, 10000].
		idle(1000);
		assertFalse(splash.isShowing());

		Dialog again = open(() -> KiziExtension.showSplash(3000));
		// The argument sets how long it shows: present at 2900 ms, gone at 3000 ms.
		idle(2900);
		assertTrue(again.isShowing());
		idle(100);
		assertFalse(again.isShowing());
	}

	@Test
	public void splashShowsOncePerProcess() {
		int shown = ShadowDialog.getShownDialogs().size();
		Robolectric.buildActivity(MainActivity.class).setup();
		idle(0);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void backDialogCloseClosesPlaySwapsAndClosesExitFinishes() {
		Dialog dialog = open(KiziExtension::showBackDialog);
		assertTrue(tap(dialog, R.id.main_back_close_btn));
		assertFalse(dialog.isShowing());

		dialog = open(KiziExtension::showBackDialog);
		// Play first swaps the background image, then closes after 1000 ms: still shown at 900,
		// gone at 1000.
		assertTrue(tap(dialog, R.id.main_back_play_btn));
		assertEquals(R.drawable.background_back_home_page, res(dialog.findViewById(R.id.main_back_dialog_bg)));
		idle(900);
		assertTrue(dialog.isShowing());
		idle(100);
		assertFalse(dialog.isShowing());

		dialog = open(KiziExtension::showBackDialog);
		assertFalse(activity.isFinishing());
		assertTrue(tap(dialog, R.id.main_back_exit_btn));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rateDialogNeedsAStarThenReportsAndOpensStoreOrThanks() {
		Dialog dialog = open(KiziExtension::showRateDialog);
		// Before a star is chosen the rate button is not clickable, so the tap is refused and the
		// dialog stays.
		assertFalse(tap(dialog, R.id.btn_rate_us));
		assertTrue(dialog.isShowing());
		assertTrue(tap(dialog, R.id.star5));
		assertEquals(R.drawable.happy_star_on, res(dialog.findViewById(R.id.star5)));
		assertEquals(R.drawable.rate_us_btn_on, res(dialog.findViewById(R.id.btn_rate_us)));
		assertTrue(tap(dialog, R.id.btn_rate_us));
		assertEquals(Arrays.asList("rate/5"), events);
		assertEquals(STORE, started());
		assertFalse(dialog.isShowing());

		dialog = open(KiziExtension::showRateDialog);
		// Low ratings use star_on rather than happy_star_on, and rating replaces the stars with a
		// thanks view whose feedback button opens the contact page.
		tap(dialog, R.id.star2);
		assertEquals(R.drawable.star_on, res(dialog.findViewById(R.id.star2)));
		tap(dialog, R.id.btn_rate_us);
		assertEquals("rate/2", events.get(1));
		assertNull(dialog.findViewById(R.id.star2));
		assertTrue(tap(dialog, R.id.rate_us_feedback_btn));
		assertEquals("http://games-portal.example/contact", started());
		assertFalse(dialog.isShowing());

		dialog = open(KiziExtension::showRateDialog);
		tap(dialog, R.id.close_dialog_btn);
		assertFalse(dialog.isShowing());
		dialog = open(KiziExtension::showRateDialog);
		// A back press needs both key events, because a Dialog acts on the key's release only when
		// it saw the press.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(dialog.isShowing());
		// Closing by button or by back reports -1.
		assertEquals(Arrays.asList("rate/5", "rate/2", "rate/-1", "rate/-1"), events);
	}

	@Test
	public void threeStarsThankAndFourOpenTheStore() {
		Dialog dialog = open(KiziExtension::showRateDialog);
		tap(dialog, R.id.star3);
		tap(dialog, R.id.btn_rate_us);
		// Three stars start nothing and show the thanks view, so four is the lowest rating that
		// opens the store.
		assertNull(started());
		assertNotNull(dialog.findViewById(R.id.rate_us_feedback_btn));
		assertTrue(tap(dialog, R.id.close_thanks_dialog_btn));
		assertFalse(dialog.isShowing());

		dialog = open(KiziExtension::showRateDialog);
		tap(dialog, R.id.star4);
		tap(dialog, R.id.btn_rate_us);
		assertEquals(STORE, started());
		assertEquals(Arrays.asList("rate/3", "rate/4"), events);
	}
}
