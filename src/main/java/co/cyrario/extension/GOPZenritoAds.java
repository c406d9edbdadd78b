package co.cyrario.extension;

import com.zenrito.funtomicadssdk.AdsManager;

import org.haxe.extension.Extension;
import org.haxe.lime.HaxeObject;

/**
 * Bridge to the Zenrito AdsManager. Events reach Haxe as onEvent(name, data).
 */
public class GOPZenritoAds  {


    static HaxeObject _haxeObject;
    /**
     * Makes init idempotent, so AdsManager.init runs only once per process.
     */
    static Boolean inited = false;

    public static void init() {
        if (!inited) {
            AdsManager.init(Extension.mainContext);
            inited = true;
        }
    }

    /**
     * Registering the Haxe listener also installs the AdsManager status listener. Events from
     * before this call are not forwarded.
     */
    public static void setHaxeListener(HaxeObject haxeListener) {
        _haxeObject = haxeListener;
        // listen to the ad events and forward them to haxe
        AdsManager.setOnStatusListener(new AdsManager.OnStatusListener() {
            @Override
            public void onAdReady() {
                // Ad Ready to display, for example switch a variable for later display Ad.
                callHaxe("ad_ready", "");
            }

            @Override
            public void onAdStarted() {
                // Ad Started. pause music/audio or switch a variable.
                callHaxe("ad_started", "");
            }

            @Override
            public void onAdClicked() {
                // Ad clicked. notify analytics, or switch a variable
                callHaxe("ad_clicked", "");
            }

            @Override
            public void onAdClosed() {
                // Ad Closed,  resume music/audio or switch a variable.
                callHaxe("ad_closed", "");
            }

            @Override
            public void onAdError(String message) {
                // Ad failed, do something else instead
                callHaxe("ad_error", message);
            }
        });
    }

    /**
     * Haxe is invoked through callbackHandler rather than on the SDK thread. Events are dropped if
     * no listener is set.
     */
    public static void callHaxe(final String eventName, final String eventData) {
        if (_haxeObject != null)
            Extension.callbackHandler.post( new Runnable()  {
                public void run() {
                    _haxeObject.call2("onEvent", eventName, eventData);
                }
            });
    }



    /**
     * Nothing here checks inited. Callers must call init before requestAd or displayAd.
     */
    public static void requestAd() {
        AdsManager.requestInterstitial(Extension.mainContext);
    }

    public static void displayAd() {
        AdsManager.openAdActivity(Extension.mainContext);
    }
}
