/*
 * Fetches the device advertising ID asynchronously and delivers it to Haxe as an advertise_id
 * event, posted through the extension callback handler.
 */
package co.cyrario.extension;

import com.zenrito.funtomicadssdk.Callback;
import com.zenrito.funtomicadssdk.Tools;

import org.haxe.extension.Extension;
import org.haxe.lime.HaxeObject;

public class GOPDevice {

	static HaxeObject _haxeObject;

	public static void setHaxeListener(HaxeObject haxeListener) {
		_haxeObject = haxeListener;
	}

	public static void callHaxe(final String eventName, final String eventData) {
		if (_haxeObject != null)
			Extension.callbackHandler.post(new Runnable() {
				public void run() {
					_haxeObject.call2("onEvent", eventName, eventData);
				}
			});
	}

	public static void getAdvertiseIdAsync() {
		Tools.getAdvertisingId(Extension.mainContext, new Callback() {
			// Each callback object has its own flag, so only the first ID it receives is forwarded
			// and any later call on the same request is ignored.
			Boolean triggered = false;
			@Override
			public void callback(String advertisingId) {
				if (!triggered) {
					callHaxe("advertise_id", advertisingId);
					triggered = true;
				}
			}
		});
	}

}
