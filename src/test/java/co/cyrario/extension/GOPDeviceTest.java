/*
 * Checks that each GOPDevice.getAdvertiseIdAsync call gives exactly one advertise_id event with a
 * 36-character hex-and-dash id, and that both calls give the same id.
 */
package co.cyrario.extension;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zenrito.chimpsahoy.MainActivity;
import com.zenrito.chimpsahoy.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GOPDeviceTest {

	private final Start.Game game = new Start.Game();

	/**
	 * Sleeps in 10 ms steps, at most 200 times (about 2 s), draining the main looper each time so
	 * that work posted from other threads runs.
	 */
	private void waitForEvents(int count) throws InterruptedException {
		for (int i = 0; i < 200 && game.events.size() < count; i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
	}

	@Test
	public void advertisingIdComesOnceARequestAndStaysTheSame() throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup();
		GOPDevice.setHaxeListener(game);
		GOPDevice.getAdvertiseIdAsync();
		waitForEvents(1);
		GOPDevice.getAdvertiseIdAsync();
		waitForEvents(2);
		// An extra wait and drain, so that a duplicate event would show up before the count is
		// checked.
		Thread.sleep(100);
		shadowOf(getMainLooper()).idle();
		assertEquals(2, game.events.size());
		assertTrue(game.events.get(0).matches("advertise_id \"[0-9a-f-]{36}\""));
		assertEquals(game.events.get(0), game.events.get(1));
	}
}
