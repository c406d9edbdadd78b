// Stand-in for Lime's org.haxe.extension.Extension: the base of the game's extensions, with the
// statics that GameActivity sets and the lifecycle calls it passes on.
package org.haxe.extension;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class Extension {

	public static Activity mainActivity;
	public static Context mainContext;
	public static Handler callbackHandler;

	/** Answering false stops the extensions after this one from seeing the result. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return true;
	}

	public void onCreate(Bundle savedInstanceState) {}

	public void onDestroy() {}

	public void onPause() {}

	public void onRestart() {}

	public void onResume() {}

	public void onStart() {}

	public void onStop() {}
}
