/*
 * Checks that building MainActivity wires up the extensions: Extension.mainActivity is set to it,
 * the splash is shown, and DDHeyzap passes an interstitial fetch on to a Start.Game listener as an
 * event. The splash state lives in statics, so it is reset first.
 */
package co.cyrario.extension;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zenrito.chimpsahoy.MainActivity;
import com.zenrito.chimpsahoy.Start;
import com.zenrito.kizicommonscreens.KiziCommonScreens;

import org.haxe.extension.Extension;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void mainActivityCreatesEachExtensionTheManifestNames() {
		KiziExtension.seenSplash = false;
		KiziCommonScreens.hideSplash();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(getMainLooper()).idle();
		assertSame(activity, Extension.mainActivity);
		// KiziExtension.onCreate shows the splash
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// DDHeyzap.onCreate started Heyzap with its listeners
		Start.Game game = new Start.Game();
		DDHeyzap.setHaxeListener(game);
		DDHeyzap.fetchInterstitial("start");
		shadowOf(getMainLooper()).idle();
		// Game writes the name and then the quoted data, so this is one interstitial_ready event
		// with data start.
		assertEquals(asList("interstitial_ready \"start\""), game.events);
	}
}
