/*
 * Finds, prefetches, shows and tracks one cross-promotion interstitial, with all its state held in
 * static fields. requestAd loads the campaign list from a SharedPreferences cache or a server
 * POST, then picks a shuffled entry whose package is not installed. It stores that entry in
 * nextAdMetadata and hands off to requestAdAssets, which downloads the three images and then fires
 * onAdReady. openAdActivity starts InterstitialActivity with that metadata, and setAdImages loads
 * the images into the views it is given. Once both loads report back, onAssetDisplayed places the
 * close button and sets displayingAdMetadata, which reportImpression reads.
 */
package com.zenrito.funtomicadssdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsManager {
    public static Context currentContext = null;
    /**
     * The ad chosen by requestAd. While it is non-null, every later requestAd returns it without
     * touching the cache or network. In the shown code only onErrorLoadingAsset sets it back to
     * null.
     */
    public static JSONObject nextAdMetadata;
    /**
     * Copied from nextAdMetadata only when all assets of setAdImages have loaded. Until then
     * reportImpression sees null: its lookup throws and nothing is reported.
     */
    public static JSONObject displayingAdMetadata = null;
    // Constants
    private static final String API_ADS_LOCATION = "v1/ads";
    /**
     * Sent as the first "||"-separated field of utm_content in the click referrer.
     */
    public static final String VERSION = "2";
    private static final String TAG = "AdsManager";
    /**
     * The target package name is appended directly to this prefix to build the store link opened
     * on click.
     */
    private static final String PLAY_URL = "market://details?id=";

    private interface onAdMetadataLoaderListener {
        public void onAdMetadataLoaded(JSONObject adJson);
    }

    /**
     * requestAdMetadata sends the ordinal as the "type" parameter (BANNER 0, STATIC_INTERSTITIAL
     * 1, VIDEO_INTERSTITIAL 2), so reordering the constants changes what the server receives.
     */
    public enum AD_TYPE {
        BANNER, STATIC_INTERSTITIAL, VIDEO_INTERSTITIAL
    }

    /**
     * Receives the ad lifecycle events forwarded by the static onAd* methods below. Only one
     * listener is held at a time.
     */
    public static interface OnStatusListener {	
    	public void onAdReady();
    	public void onAdStarted();
    	public void onAdClicked();
    	public void onAdClosed();
    	public void onAdError(String errorMsg);
    }
    
    public interface OnAdLoadedListener{
    	public void onAdLoaded();
    }
    
    /**
     * Counts successful image loads since the last setAdImages. onAssetDisplayed acts once this
     * reaches assetsToLoad.
     */
    private static int assetsLoadedAmount = 0;
    /**
     * setAdImages sets this to 2, for one orientation-specific main image plus the close button.
     */
    private static int assetsToLoad = 0;
    
    private static OnStatusListener onStatusListener = null;
    
    /**
     * Replaces any earlier listener; passing null silences all events.
     */
    public static void setOnStatusListener(OnStatusListener osl){
    	onStatusListener = osl;
    }
    
    /**
     * Each forwarder checks for a listener first, so events fired before setOnStatusListener are
     * dropped.
     */
    public static void onAdReady(){
    	if (onStatusListener != null)
    		onStatusListener.onAdReady();
    }
    
    public static void onAdStarted(){
    	if (onStatusListener != null)
    		onStatusListener.onAdStarted();
    }
    
    public static void onAdClicked(){
    	if (onStatusListener != null)
    		onStatusListener.onAdClicked();
    }
    
    public static void onAdClosed(){
    	if (onStatusListener != null)
    		onStatusListener.onAdClosed();
    }
    
    public static void onAdError(String errorMsg){
    	if (onStatusListener != null)
    		onStatusListener.onAdError(errorMsg);
    }
    
    /**
     * When adding AdsManager to your activity, you should call init()
     */
    public static void init(Context context){
    	init(context, false);
    }
    
    /**
     * Removing the cached "adCampaigns" makes the first requestAd after init fetch a fresh list.
     * The debug flag is stored on Tools and later sent as is_debug.
     */
    public static void init(Context context, boolean isDebug) {
    	// Reset saved campaigns
    	SharedPreferences sharedPref = context.getSharedPreferences("ZenritoAds", Context.MODE_PRIVATE);
        sharedPref.edit().remove("adCampaigns").commit();
        
        // Tools
        Tools.isDebug = isDebug;
        Tools.storeInstalledApps(context);
        Tools.storeAdvertisingId(context, null);
    }

    public static void requestInterstitial(Context context) {
        requestAd(context, AD_TYPE.STATIC_INTERSTITIAL);
    }

    /**
     * Runs cache lookup, network fetch and filtering on a background thread. It then either starts
     * the asset prefetch or reports onAdError from the UI thread.
     */
    public static void requestAd(final Context context, final AD_TYPE type) {
    	Log.d(TAG, "Entered requestAd");
        currentContext = context;
        new AsyncTask<Void, Void, JSONObject>() {
            // Reported once, from onPostExecute on the UI thread, when no ad comes back
            private String errorMsg = "No Cross Promotion Ad";

            @Override
            protected JSONObject doInBackground(Void... params) {
                try {
                	// We already have loaded nextAdMetadata code
                	if (null != nextAdMetadata){
                		// Reuses the ad already chosen, so repeated requests do no network work
                		// until onErrorLoadingAsset clears it.
                		return nextAdMetadata;
                	}
                	
                	// Check if we already have campaigns (and return the first result after being filtered and shuffles)
                	SharedPreferences sharedPref = context.getSharedPreferences("ZenritoAds", Context.MODE_PRIVATE);
                	JSONArray ads;
                	if (sharedPref.getString("adCampaigns", null) != null){
		                // Load ads
                		try{
                			// A stored string that is not valid JSON is replaced by a fresh fetch.
                			// If that fetch returns null, calling toString on it throws into the
                			// outer catch.
                			ads = new JSONArray(sharedPref.getString("adCampaigns", null));
                		}catch(JSONException jsonEx){
                			ads = requestAdMetadata(context, type);
                			sharedPref.edit().putString("adCampaigns", ads.toString()).commit();
                		}
                	}else{ // No campaigns stored yet
                		ads = requestAdMetadata(context, type);
                		if (ads != null)
                			sharedPref.edit().putString("adCampaigns", ads.toString()).commit();
                	}
                	
                	// Pick an ad whose app is not installed yet
                	if (ads != null){
                		// A null result means every listed app is installed or an entry was
                		// unreadable. onPostExecute then reports the default "No Cross Promotion
                		// Ad" message.
                		JSONObject object = filterAds(ads);
                		if (object != null)
                			sharedPref.edit().putString("currentAdMetadata", object.toString()).commit();
                		return object;
                	}
                } catch (Exception ex) {
                    // No ad metadata exists yet, so only the exception message is reported. The
                    // same message replaces the default one sent to onAdError.
                    reportError(context, null, ex);
                    errorMsg = ex.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject adJson) {
                // Setting nextAdMetadata before requestAdAssets matters, because requestAdAssets
                // reads the ad from that field rather than from a parameter.
                if (adJson != null) {
                    // ad is ready
                    AdsManager.nextAdMetadata = adJson;
                    requestAdAssets(context);
                }else{
                	onAdError(errorMsg);
                }
            }
        }.execute();
    }
    
    /**
     * Shuffles the list, then returns the first entry whose lowercased package_name is not among
     * the installed apps. For example, with A installed and B not, B is returned whatever the
     * order. A JSON error on any entry returns null.
     */
    private static JSONObject filterAds(JSONArray adsArray){
    	try {
    		JSONArray ads = Tools.shuffleJsonArray(adsArray);
			for (int i = 0; i < ads.length(); i++ ){
				if (!Tools.installedApps.contains(ads.getJSONObject(i).getString("package_name").toLowerCase())){
					return ads.getJSONObject(i);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return null;
    }
    
    /**
     * POSTs the package, the type ordinal (for example "1" for STATIC_INTERSTITIAL) and the debug
     * flag. It returns null on a null response, on a 500 status, or on any exception, such as a
     * body that is not a JSON array. Other statuses are still parsed.
     */
    private static JSONArray requestAdMetadata(Context context, AdsManager.AD_TYPE type) {
    	Log.d(TAG, "Entered requestAdMetadata");
        try {
            // Prepare post data
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("package", context.getPackageName()));
            params.add(new BasicNameValuePair("type", Integer.toString(type.ordinal())));
            params.add(new BasicNameValuePair("is_debug", Tools.isDebug ? "true" : "false"));
            
            // Send to server
            HttpResponse response = Tools.HTTPPostRequest(AdsManager.API_ADS_LOCATION, params, context);
            // Something went wrong, return null
            if (response == null || response.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
            	Log.d(TAG, "response error in requestAdMetadata");
                return null;
            }

            // Read json from response content and return the JSONArray
            HttpEntity httpEntity = response.getEntity();
            String responseText = EntityUtils.toString(httpEntity);
            Log.d(TAG, "Receieved server response text:" + responseText);
            return new JSONArray(responseText);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    // Assume adJson exists
    protected static void requestAdAssets(final Context context) {
		Log.d(TAG, "Getting Assets");
		// The ad is read from the static field, not passed in. If it is null, getString throws
		// inside the try and the request ends in onErrorLoadingAsset.
		final JSONObject adJson = AdsManager.nextAdMetadata;
		String portraitAssetUrl = null;
		String landscapeAssetUrl = null;
		String closeButtonAssetUrl = null;
		try {
			portraitAssetUrl = adJson.getString("static_portrait_url");
			landscapeAssetUrl = adJson.getString("static_landscape_url");
			closeButtonAssetUrl = adJson.getString("static_close_button_url");
		} catch (Exception e) {
			e.printStackTrace();
            onErrorLoadingAsset(context);
			return;
		}
		// Effectively final copies, so the anonymous task can capture them.
		final String finalPortraitAssetUrl = portraitAssetUrl;
		final String finalLandscapeAssetUrl = landscapeAssetUrl;
		final String finalCloseButtonAssetUrl = closeButtonAssetUrl;
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean retVal = true;
				try {
					// get() blocks, so the three downloads run one after another in the
					// background. The first failure skips the rest, and the bitmaps are only
					// checked for null, not kept.
					Bitmap closeBtn = Picasso.with(context)
											.load(finalCloseButtonAssetUrl)
											.get();
					
					Bitmap mainImgPortrait = Picasso.with(context)
						.load(finalPortraitAssetUrl)
						.get();
					
					Bitmap mainImgLandscape = Picasso.with(context)
						.load(finalLandscapeAssetUrl)
						.get();
					
					retVal = (closeBtn != null && mainImgPortrait != null && mainImgLandscape != null);
				} catch (Exception e) {
					e.printStackTrace();
					retVal = false;
				}
				return retVal;
			}
			@Override
			protected void onPostExecute(Boolean success) {
				// Runs on the UI thread. onAdReady is the caller's signal that openAdActivity may
				// now be used.
				if (success){
					Log.d(TAG, "Assets downloaded");
                    onAdReady();
				}
				else{
					Log.d(TAG, "Error downloading assets");
                    onErrorLoadingAsset(context);
				}
			}
		}.execute();
	}
    
    /**
     * Called from each successful Picasso load in setAdImages. Only the call that completes the
     * count sizes and shows the close button, then notifies onAdLoaded.
     */
    private static void onAssetDisplayed(Context context, ImageView mainAdImageView, ImageView closeBtnImgView, OnAdLoadedListener onAdLoaded){
    	
		// Increase the amount of loaded assets; once all are loaded, place and show the close button
    	assetsLoadedAmount++;
    	// With assetsToLoad at 2, this fires on the second success. If either load fails, the
    	// count stays below 2 and onAdLoaded is not called.
    	if (assetsLoadedAmount >= assetsToLoad){
    		displayingAdMetadata = nextAdMetadata;

            BitmapDrawable closeBtnDrawable = (BitmapDrawable)closeBtnImgView.getDrawable();

            // Use the size of the ad view, or the size of the display if the view has no size yet
            int mainImgWidth = mainAdImageView.getWidth();
            int mainImgHeight = mainAdImageView.getHeight();
            
            // A zero size means the view has not been laid out yet, so the full display size
            // stands in for the image size.
            if (mainImgWidth == 0 || mainImgHeight == 0){
            	WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            	Display display = wm.getDefaultDisplay();
            	// Some phones have Android os < than 3.2.
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            		Point size = new Point();
            		display.getSize(size);
            		mainImgWidth = size.x;
            		mainImgHeight = size.y;
            	}
            	else {
            		mainImgWidth = display.getWidth();
            		mainImgHeight = display.getHeight();
            	}
            }

            // Calculate (from the ad metadata) closeBtnWidth and closeBtnMarginTop and fix them to device size
            JSONObject adMetadata = displayingAdMetadata;
            // The try below always overwrites this 0.2, using 0.15 for portrait and 0.08 for
            // landscape when the key is missing. It stays 0.2 only if an exception occurs before
            // that assignment.
            double closeBtnWidth = 0.2; // The width of the close button relative to the screen width
            double closeBtnMarginTop = 0; // The margin from the top relative to the screen height 
            double closeBtnMarginRight = 0;
            
            try {
            	if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (adMetadata.has("static_close_button_width_portrait"))
                    	closeBtnWidth = adMetadata.getDouble("static_close_button_width_portrait");
                    else
                    	closeBtnWidth = 0.15;
                    
	            	if (adMetadata.has("static_close_button_margin_top_portrait"))
	            		closeBtnMarginTop = adMetadata.getDouble("static_close_button_margin_top_portrait");
	            	if (adMetadata.has("static_close_button_margin_right_portrait"))
	            		closeBtnMarginRight = adMetadata.getDouble("static_close_button_margin_right_portrait");
                }else{
                	if (adMetadata.has("static_close_button_width_landscape"))
                    	closeBtnWidth = adMetadata.getDouble("static_close_button_width_landscape");
                    else
                    	closeBtnWidth = 0.08;
                    
                	if (adMetadata.has("static_close_button_margin_top_landscape"))
	                	closeBtnMarginTop = adMetadata.getDouble("static_close_button_margin_top_landscape");
	                if (adMetadata.has("static_close_button_margin_right_landscape"))
	                	closeBtnMarginRight = adMetadata.getDouble("static_close_button_margin_right_landscape");
                }
            } catch (Exception ex) {
            	// Whatever was assigned before the failure is kept, and the rest stay at their
            	// defaults.
            	Log.e(TAG, "ERROR PARSING adJson");
            }
            // Converts the fraction to pixels, for example 0.15 × 1080 px = 162 px.
            closeBtnWidth *= mainImgWidth;

            // Calculate the margins fix them
            int closeBtnHeight;
            int closeBtnTopMarginInPx = 0;
            int closeBtnRightMarginInPx = 0;

            // Limit the maximum width within 18 milimeters, if it is set differently in the adJson object
            closeBtnWidth = Math.round(closeBtnWidth);
            // Pixels divided by xdpi gives inches, times 25.4 gives millimetres. At xdpi 160, 162
            // px is about 25.7 mm, which is over 18, so the width becomes 18 mm ≈ 113 px. At xdpi
            // 420, it is about 9.8 mm and stays.
            float closeBtnWidthInMM = ((float)closeBtnWidth) / context.getApplicationContext().getResources().getDisplayMetrics().xdpi * 25.4f;
            if (closeBtnWidthInMM > 18)
                closeBtnWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 18, context.getApplicationContext().getResources().getDisplayMetrics()));

            // Set close button height
            closeBtnHeight = (int)closeBtnWidth; // default height if we cannot extract it, is the same as the width
            // Keeps the close image's aspect ratio, for example 162 px wide with a 100×50 bitmap
            // gives 81 px high.
            if (closeBtnDrawable != null && closeBtnDrawable.getBitmap() != null)
                closeBtnHeight = (int)Math.round(closeBtnWidth / closeBtnDrawable.getBitmap().getWidth() * closeBtnDrawable.getBitmap().getHeight());

            RelativeLayout.LayoutParams layoutParams =
        		    new RelativeLayout.LayoutParams((int)closeBtnWidth, closeBtnHeight);
            // Anchors the button to the top-right corner of the ad image, so the margins below
            // push it inward from there.
            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.adImageView);
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.adImageView);

            // Finally calculate the margins, based of the size of the button that is already available to us
            closeBtnTopMarginInPx = (int)((mainImgHeight * closeBtnMarginTop) - (closeBtnHeight * 0.5));
            if (closeBtnTopMarginInPx < 0)
            	closeBtnTopMarginInPx = 0;
            closeBtnRightMarginInPx = (int)((mainImgWidth * closeBtnMarginRight) - (closeBtnWidth * 0.5));
            if (closeBtnRightMarginInPx < 0)
            	closeBtnRightMarginInPx = 0;
            
            // With both margins zero the button sits exactly in the corner, so no margins are set.
            if (closeBtnRightMarginInPx > 0 || closeBtnTopMarginInPx > 0)
            	layoutParams.setMargins(0, closeBtnTopMarginInPx, closeBtnRightMarginInPx, 0);

            // Move the close button to the right place and show it
            closeBtnImgView.setLayoutParams(layoutParams);
            closeBtnImgView.setVisibility(View.VISIBLE);
            
            onAdLoaded.onAdLoaded();
    	}
    }
    
    /**
     * Reports against the ad that failed, then clears it. The next requestAd therefore filters the
     * cached campaign list again instead of reusing this ad.
     */
    private static void onErrorLoadingAsset(Context context){
    	reportError(context, nextAdMetadata, null);
        nextAdMetadata = null;    

        onAdError("Error loading ad asset");
    }

    /**
     * Requires nextAdMetadata to be set, that is, a requestAd that reached onAdReady. It loads the
     * image for the current orientation plus the close button, and installs the click handler even
     * if a load fails.
     */
    public static void setAdImages(final Context context, final ImageView mainAdImageView, final ImageView closeBtnImgView, final OnAdLoadedListener onAdLoaded) {
        assetsLoadedAmount = 0;
        assetsToLoad = 2;
        
        int currentOrientation = context.getResources().getConfiguration().orientation;
        final JSONObject adMetadata = nextAdMetadata;
        String portraitAssetUrl = null;
        String landscapeAssetUrl = null;
        String closeButtonAssetUrl = null;
    	try {
    		// Load main image into mainAdImageView
        	portraitAssetUrl = adMetadata.getString("static_portrait_url");
        	landscapeAssetUrl = adMetadata.getString("static_landscape_url");
        	// Check if the current orientation is portrait
        	if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
        		Picasso.with(context)
						.load(portraitAssetUrl)
						.into(mainAdImageView, new com.squareup.picasso.Callback() {
					
					@Override
					public void onSuccess() {
						Log.d(TAG, "portraitAssetUrl displayed");
						onAssetDisplayed(context, mainAdImageView, closeBtnImgView, onAdLoaded);
					}
					
					@Override
					public void onError() {
					}
				});
			}else{
				Picasso.with(context)
						.load(landscapeAssetUrl)
						.into(mainAdImageView, new com.squareup.picasso.Callback() {
					
					@Override
					public void onSuccess() {
						Log.d(TAG, "landscapeAssetUrl displayed");
						onAssetDisplayed(context, mainAdImageView, closeBtnImgView, onAdLoaded);
					}
					
					@Override
					public void onError() {
					}
				});
			}
        	
        	// Load close button into closeBtnImgView
        	closeButtonAssetUrl = adMetadata.getString("static_close_button_url");
	        Picasso.with(context)
					.load(closeButtonAssetUrl)
					.into(closeBtnImgView, new com.squareup.picasso.Callback() {
				
				@Override
				public void onSuccess() {
					Log.d(TAG, "closeButtonAssetUrl displayed");
					onAssetDisplayed(context, mainAdImageView, closeBtnImgView, onAdLoaded);
				}
				
				@Override
				public void onError() {
				}
			});
    	} catch (Exception ex){
    	}

        // Lets the view resize to the image's aspect ratio instead of keeping fixed bounds.
        mainAdImageView.setAdjustViewBounds(true);
        
        mainAdImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The referrer is built as a query string of utm fields, then URL-encoded as
					// one value. For example, "utm_source=com.a&utm_medium=7" becomes
					// "utm_source%3Dcom.a%26utm_medium%3D7".
					String navigateUrl = PLAY_URL + adMetadata.getString("package_name");
					String referrerDetails = "utm_source" + "=" + context.getApplicationContext().getPackageName();
					if (adMetadata.has("campaign_id"))
						referrerDetails += "&" + "utm_medium" + "=" + adMetadata.getString("campaign_id");
					if (adMetadata.has("creative_id"))
						referrerDetails += "&" + "utm_term" + "=" + adMetadata.getString("creative_id");
					if (adMetadata.has("impression_id"))
						referrerDetails += "&" + "utm_content" + "=" + TextUtils.join("||", new String[]{VERSION, adMetadata.getString("impression_id"), AdsManager.AD_TYPE.STATIC_INTERSTITIAL.toString()});
					if (adMetadata.has("campaign_id") && adMetadata.has("creative_id"))
						referrerDetails += "&" + "utm_campaign" + "=" + adMetadata.getString("campaign_id") + "_" + adMetadata.getString("creative_id"); 
					// The context must be an Activity. Otherwise the cast throws after
					// onAdClicked, and onAdClosed and the click report are skipped.
					context.startActivity(new Intent(Intent.ACTION_VIEW, 
							Uri.parse(navigateUrl + "&" + "referrer" + "=" + URLEncoder.encode(referrerDetails))));
					onAdClicked();
					((Activity)context).finish();
					onAdClosed();
					
					// Unlike the referrer, the click report requires campaign_id, creative_id and
					// impression_id. A missing key throws and nothing is reported.
					ArrayList<NameValuePair> eventParams = new ArrayList<NameValuePair>();
					Context applicationContext = context.getApplicationContext();
					eventParams.add(new BasicNameValuePair("source_app", applicationContext.getPackageName()));
					eventParams.add(new BasicNameValuePair("target_app", adMetadata.getString("package_name")));
					eventParams.add(new BasicNameValuePair("campaign_id", adMetadata.getString("campaign_id")));
					eventParams.add(new BasicNameValuePair("creative_id", adMetadata.getString("creative_id")));
					eventParams.add(new BasicNameValuePair("impression_id", adMetadata.getString("impression_id")));
					eventParams.add(new BasicNameValuePair("type", AD_TYPE.STATIC_INTERSTITIAL.toString()));
					EventsManager.reportClick(eventParams, applicationContext);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
    }
    
    /**
     * Reports the ad currently on screen, so it must follow onAdLoaded. Any missing key or null
     * metadata is caught, and no impression is sent.
     */
    public static void reportImpression(Context context) {
    	try {
    		final JSONObject adMetadata = displayingAdMetadata;
    		// Report impression
    		ArrayList<NameValuePair> eventParams = new ArrayList<NameValuePair>();
    		Context applicationContext = context.getApplicationContext();
			eventParams.add(new BasicNameValuePair("source_app", applicationContext.getPackageName()));
			eventParams.add(new BasicNameValuePair("target_app", adMetadata.getString("package_name")));
			eventParams.add(new BasicNameValuePair("campaign_id", adMetadata.getString("campaign_id")));
			eventParams.add(new BasicNameValuePair("creative_id", adMetadata.getString("creative_id")));
			eventParams.add(new BasicNameValuePair("impression_id", adMetadata.getString("impression_id")));
			eventParams.add(new BasicNameValuePair("type", AD_TYPE.STATIC_INTERSTITIAL.toString()));

			EventsManager.reportImpression(eventParams, applicationContext);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
    
    /**
     * Metadata and exception are both optional. A missing metadata key stops adding the remaining
     * metadata fields, but the report is still sent with the source app and type.
     */
    private static void reportError(Context context, final JSONObject adMetadata, final Exception ex){
    	// Report the error
		ArrayList<NameValuePair> eventParams = new ArrayList<NameValuePair>();
		Context applicationContext = context.getApplicationContext();
		eventParams.add(new BasicNameValuePair("source_app", applicationContext.getPackageName()));
        if (adMetadata != null){
        	try{
				eventParams.add(new BasicNameValuePair("target_app", adMetadata.getString("package_name")));
				eventParams.add(new BasicNameValuePair("campaign_id", adMetadata.getString("campaign_id")));
				eventParams.add(new BasicNameValuePair("creative_id", adMetadata.getString("creative_id")));
				eventParams.add(new BasicNameValuePair("impression_id", adMetadata.getString("impression_id")));
        	}catch(Exception e){}
        }
        if (ex != null)
        	eventParams.add(new BasicNameValuePair("message", ex.getMessage()));
		eventParams.add(new BasicNameValuePair("type", AD_TYPE.STATIC_INTERSTITIAL.toString()));

		EventsManager.reportCreativeFailedToLoad(eventParams, applicationContext);
    }

    /**
     * Passes the metadata as a JSON string extra, so the started activity receives its own copy of
     * the ad rather than the static field.
     */
    public static void openAdActivity(Context context) {
    	Log.d(TAG, "Opening ad activity...");
    	if (AdsManager.nextAdMetadata == null) {
    		Log.e(TAG, "Error opening ad activity: No nextAdMetadata");
            onAdError("Error opening ad activity: nextAdMetadata is null. Please make sure you got AdsManager.OnStatusListener.onAdReady before calling AdsManager.openAdActivity");
    		return;
    	}    	
		try{
			Intent myIntent = new Intent(context, InterstitialActivity.class);
			// NEW_TASK is required by Android when starting an activity from a context that is not
			// an Activity.
			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			myIntent.putExtra("adMetadata", AdsManager.nextAdMetadata.toString());
			context.startActivity(myIntent);
		}catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, "Error opening ad activity: " + ex.getMessage());
            reportError(context, AdsManager.nextAdMetadata, ex);
            onAdError("Error opening ad activity: " + ex.getMessage());
		}
	}
}
