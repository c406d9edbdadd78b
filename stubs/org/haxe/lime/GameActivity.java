// Stand-in for Lime's org.haxe.lime.GameActivity: sets Extension's statics, creates the extensions
// that the manifest's "extensions" meta-data names and passes the lifecycle on to each.
package org.haxe.lime;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.haxe.extension.Extension;

/**
 * This stub extends plain Activity, while Lime's GameActivity extends SDLActivity, so no SDL view
 * or Haxe runtime is started here.
 */
public class GameActivity extends Activity {

	private final List<Extension> extensions = new ArrayList<Extension>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Extension.mainActivity = this;
		Extension.mainContext = this;
		Extension.callbackHandler = new Handler(Looper.getMainLooper());
		try {
			Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			for (String name : metaData.getString("extensions").split(",")) {
				extensions.add((Extension) Class.forName(name.trim()).newInstance());
			}
		} catch (Exception e) {
			throw new RuntimeException("Cannot create the extensions", e);
		}
		for (Extension extension : extensions) extension.onCreate(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		for (Extension extension : extensions) {
			// Once an extension returns false, this stub stops the loop and still calls super,
			// whereas Lime returns without calling super.
			if (!extension.onActivityResult(requestCode, resultCode, data)) break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (Extension extension : extensions) extension.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		for (Extension extension : extensions) extension.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (Extension extension : extensions) extension.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		for (Extension extension : extensions) extension.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (Extension extension : extensions) extension.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (Extension extension : extensions) extension.onDestroy();
	}
}
