/*
 * Plays a script of calls against the app under Robolectric and prints what happens. play starts a
 * local AdServer, points Tools.serverUrl at it, binds billing to PlayStoreStandIn, builds
 * MainActivity and hands the Game listener to each extension. Each script line then waits, presses
 * back, clicks a view by resource name or invokes a static extension method by reflection. After
 * every step, settle pumps the loopers until things go quiet, prints new events and started
 * intents, and dumps the screen. activities is a stack whose last entry is the front activity, and
 * printed counts the events already printed.
 */
package com.zenrito.chimpsahoy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.vending.billing.PlayStoreStandIn;
import com.zenrito.funtomicadssdk.Tools;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import adserver.AdServer;

import org.haxe.lime.HaxeObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: opens MainActivity as Android would and plays the Haxe game from the calls file named
 * by -Dcalls (README). Each line is "Class.method args", "click viewName", "back" or "wait ms".
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/**
	 * Simple names under co.cyrario.extension; listen needs each to have a static
	 * setHaxeListener(HaxeObject), else it throws NoSuchMethodException.
	 */
	static final String[] EXTENSIONS = {"DDHeyzap", "GOPDevice", "GOPIAP", "GOPZenritoAds", "KiziExtension"};

	/** The game's HaxeObject: every onEvent is kept in order. */
	public static class Game extends HaxeObject {
		public final List<String> events = new ArrayList<String>();

		@Override
		public Object call2(String function, Object name, Object data) {
			events.add(name + " \"" + data + "\"");
			return null;
		}
	}

	/** The billing intent binds to the Play Store's stand-in, as the store app would answer it. */
	public static PlayStoreStandIn registerPlayStore(Application app) {
		PlayStoreStandIn store = new PlayStoreStandIn(app);
		// A bindService with this intent connects to the given binder in-process, so the billing
		// code calls store directly.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
		return store;
	}

	/** Gives each co.cyrario.extension class the game's HaxeObject. */
	public static void listen(HaxeObject game) throws Exception {
		for (String name : EXTENSIONS)
			Class.forName("co.cyrario.extension." + name).getMethod("setHaxeListener", HaxeObject.class).invoke(null, game);
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final Game game = new Game();
	private final List<Activity> activities = new ArrayList<Activity>();
	private int printed = 0;

	@Test
	public void play() throws Exception {
		AdServer server = AdServer.start();
		Tools.serverUrl = server.url();
		registerPlayStore(app);
		activities.add(Robolectric.buildActivity(MainActivity.class).setup().get());
		listen(game);
		settle();
		// The script path comes from -Dcalls, else calls.txt in the working directory; blank lines
		// and lines starting with # are skipped.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.txt")))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			System.out.println("> " + line);
			String[] words = line.split("\\s+");
			// "wait 500" advances the virtual clock 500 ms and runs each main looper task due by
			// then; a wait with no number throws.
			if (words[0].equals("wait")) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
			else if (words[0].equals("back")) back();
			else if (words[0].equals("click")) click(words[1]);
			else call(words);
			settle();
		}
		server.stop();
	}

	private void call(String[] words) throws Exception {
		String[] name = words[0].split("\\.");
		for (Method method : Class.forName("co.cyrario.extension." + name[0]).getMethods()) {
			// Overloads are told apart by name and argument count only; the first match that
			// getMethods yields is used.
			if (!method.getName().equals(name[1]) || !Modifier.isStatic(method.getModifiers())
					|| method.getParameterCount() != words.length - 1) continue;
			Object[] args = new Object[words.length - 1];
			// int parameters are parsed from the word, and any other parameter gets the word as a
			// String; "KiziExtension.showSplash 3000" calls showSplash(3000).
			for (int i = 0; i < args.length; i++)
				args[i] = method.getParameterTypes()[i] == int.class ? (Object) Integer.parseInt(words[i + 1]) : words[i + 1];
			Object result = method.invoke(null, args);
			if (method.getReturnType() != void.class) System.out.println("returns " + result);
			return;
		}
		System.out.println("no such call: " + words[0] + " with " + (words.length - 1) + " arguments");
	}

	/** The last dialog shown that still shows over the front activity. */
	private Dialog topDialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			// A dialog's context may wrap the activity, for example in a theme wrapper, so
			// wrappers are peeled off until an Activity or a plain context is left.
			Context owner = dialogs.get(i).getContext();
			while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
			// Searches newest first, and only a dialog still showing over the front activity
			// counts, so dialogs left on activities beneath are ignored.
			if (dialogs.get(i).isShowing() && owner == front()) return dialogs.get(i);
		}
		return null;
	}

	private Activity front() {
		return activities.get(activities.size() - 1);
	}

	private void back() {
		// Back reaches the activity only when none of its dialogs shows.
		Dialog dialog = topDialog();
		if (dialog != null) dialog.onBackPressed();
		else front().onBackPressed();
	}

	/** Taps as a finger would: a view that is not clickable ignores it. */
	private void click(String viewName) {
		Dialog dialog = topDialog();
		// While a dialog shows, only its window is searched, so views of the activity beneath
		// can't be clicked through it.
		View root = dialog != null ? dialog.getWindow().getDecorView() : front().getWindow().getDecorView();
		View view = root.findViewById(app.getResources().getIdentifier(viewName, "id", app.getPackageName()));
		if (view == null) System.out.println("no view " + viewName + " on screen");
		else if (!view.isShown() || !view.isClickable()) System.out.println(viewName + " ignores the tap");
		else view.performClick();
	}

	/**
	 * Lets queued work finish: runs the main looper until the background tasks are done and
	 * nothing new happens, moving the clock only to a background looper's delayed work (Picasso
	 * batches its results so). Then prints the new events, started intents and the screen.
	 */
	private void settle() throws Exception {
		int quiet = 0;
		// At most 400 rounds of idle plus a 25 ms real sleep. The loop ends after 20 rounds in a
		// row with no background task running, no new event and no started activity, which is
		// about 500 ms of calm.
		for (int round = 0; round < 400 && quiet < 20; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
			boolean busy = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
			// Short-circuit: startedActivities runs only in rounds with nothing else going on, so
			// a started activity is opened on a later, calmer round.
			if (busy || game.events.size() > printed || startedActivities()) {
				quiet = 0;
				printEvents();
			} else if (++quiet == 20) {
				// On the 20th quiet round, a background task due soon moves the main clock forward
				// and restarts the count, so results that such a looper batches arrive before
				// settling ends.
				Duration next = nextBackgroundWork();
				if (next != null) {
					shadowOf(Looper.getMainLooper()).idleFor(next);
					quiet = 0;
				}
			}
		}
		// Finished activities are popped from the top, but the first is always kept, so after an
		// exit the screen line ends with (finishing).
		printEvents();
		while (activities.size() > 1 && front().isFinishing()) activities.remove(activities.size() - 1);
		printScreen();
	}

	/** How long until a background looper's next delayed work, where that is soon (periodic work is not). */
	private Duration nextBackgroundWork() {
		Duration now = Duration.ofMillis(android.os.SystemClock.uptimeMillis());
		Duration soonest = null;
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			Duration next = shadowOf(looper).getNextScheduledTaskTime();
			if (looper == Looper.getMainLooper() || next.isZero()) continue;
			// Both times are on the virtual uptime clock; an overdue task gives a zero wait.
			Duration wait = next.compareTo(now) > 0 ? next.minus(now) : Duration.ZERO;
			// Work more than 300 ms off is ignored; tasks 120 ms and 5000 ms away give 120 ms, and
			// none within 300 ms gives null.
			if (wait.toMillis() <= 300 && (soonest == null || wait.compareTo(soonest) < 0)) soonest = wait;
		}
		return soonest;
	}

	private void printEvents() {
		while (printed < game.events.size()) System.out.println("event: " + game.events.get(printed++));
	}

	/** Opens the project's own activities that were started; prints every other started intent. */
	private boolean startedActivities() {
		boolean any = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			any = true;
			ComponentName component = intent.getComponent();
			// Only an intent naming a component of this app is built and pushed, which makes it
			// the front; implicit intents such as a store link are only printed.
			if (component != null && component.getPackageName().equals(app.getPackageName())) {
				try {
					Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
					activities.add(Robolectric.buildActivity(type, intent).setup().get());
					System.out.println("opened " + type.getSimpleName());
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
			} else {
				System.out.println("started: " + intent.getAction() + " " + intent.getData());
			}
		}
		for (Activity activity : activities) {
			ShadowActivity.IntentForResult forResult;
			while ((forResult = shadowOf(activity).getNextStartedActivityForResult()) != null) {
				if (forResult.requestCode < 0) continue; // a plain startActivity, printed above
				any = true;
				System.out.println("buy screen for request " + forResult.requestCode + ": " + forResult.intent.getExtras()
						+ " -> the store answers cancelled");
				// Every buy request is answered RESULT_CANCELED with no data through the
				// activity's onActivityResult, so no purchase completes.
				shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_CANCELED, null);
			}
		}
		return any;
	}

	private void printScreen() {
		Dialog dialog = topDialog();
		StringBuilder out = new StringBuilder("screen: ");
		out.append(dialog != null ? dialog.getClass().getSimpleName() + " over " : "")
				.append(front().getClass().getSimpleName()).append(front().isFinishing() ? " (finishing)" : "");
		views(dialog != null ? dialog.getWindow().getDecorView() : front().getWindow().getDecorView(), out);
		System.out.println(out);
	}

	private void views(View view, StringBuilder out) {
		// An id's top byte is 0x7f only for the app's own resources, so framework ids such as
		// android.R.id.content are not listed.
		boolean named = view.getId() != View.NO_ID && view.getId() >>> 24 == 0x7f;
		Drawable drawable = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
		int res = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
		if (named || res > 0) {
			out.append("\n  ").append(named ? app.getResources().getResourceEntryName(view.getId()) : "image");
			if (view.getVisibility() != View.VISIBLE) out.append(" (hidden)");
			// Resource images print their entry name; a bitmap not loaded from a resource, such as
			// a downloaded one, prints its size instead.
			if (res > 0) out.append(" = ").append(app.getResources().getResourceEntryName(res));
			else if (drawable instanceof BitmapDrawable)
				out.append(" = image ").append(drawable.getIntrinsicWidth()).append("x").append(drawable.getIntrinsicHeight());
		}
		// Depth-first in child order, hidden views included, so the lines follow the view tree.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), out);
	}
}
