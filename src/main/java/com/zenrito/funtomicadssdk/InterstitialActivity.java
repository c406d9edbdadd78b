/*
 * Lays out the interstitial and wires its close button to AdsManager. It then has
 * AdsManager.setAdImages fill the image views; once the ad has loaded, it reports the impression
 * and signals the start.
 */
package com.zenrito.funtomicadssdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows the ad that AdsManager has ready, with its close button.
 */
public class InterstitialActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interstitial);
		ImageView closeButton = (ImageView) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish() runs first, so the activity is already finishing when AdsManager hears
				// of the close.
				finish();
				AdsManager.onAdClosed();
			}
		});
		AdsManager.setAdImages(this, (ImageView) findViewById(R.id.adImageView), closeButton, new AdsManager.OnAdLoadedListener() {
			@Override
			public void onAdLoaded() {
				AdsManager.reportImpression(InterstitialActivity.this);
				AdsManager.onAdStarted();
			}
		});
	}
}
