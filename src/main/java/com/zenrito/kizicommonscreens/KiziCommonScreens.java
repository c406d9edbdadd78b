/*
 * Static helpers that show three dialogs: a back or exit prompt, the rate-us dialog and a splash
 * screen. The back dialog is built fresh on each call. The splash dialog lives in a static field:
 * showSplash creates it only when the field is null and schedules hideSplash, which dismisses it
 * and clears the field so the next showSplash builds a new one.
 */
package com.zenrito.kizicommonscreens;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

import com.zenrito.kizicommonscreens.interfaces.RateUsCallbacks;

public class KiziCommonScreens {

	private static Dialog splashDialog = null;

	/**
	 * The exit button casts context to Activity, so a non-Activity context throws
	 * ClassCastException when that button is clicked.
	 */
	public static void showBackDialog(final Context context){
		final Dialog backDialog= new Dialog(context);
		backDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		backDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		backDialog.setContentView(R.layout.back_dialog);

		ImageView playButton = (ImageView)backDialog.findViewById(R.id.main_back_play_btn);
		ImageView homeButton = (ImageView)backDialog.findViewById(R.id.main_back_exit_btn);
		ImageView xButton = (ImageView)backDialog.findViewById(R.id.main_back_close_btn);

		OnClickListener backBtnListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				int id = v.getId();
				// Play swaps the background image first and dismisses 1000 ms later, so the new
				// image is visible for a second.
				if (id == R.id.main_back_play_btn) { //Play button
					ImageView dialogBg = ((ImageView) backDialog.findViewById(R.id.main_back_dialog_bg));
					dialogBg.setImageResource(R.drawable.background_back_home_page);
					// The no-argument Handler binds to the calling thread's Looper, so this and
					// showSplash must run on a thread that has one, normally the UI thread.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							backDialog.dismiss();
						}
					}, 1000);
				}else if (id == R.id.main_back_close_btn){ // X-Button
					backDialog.dismiss();
				}else if (id == R.id.main_back_exit_btn){ // EXIT-Button
					((Activity)context).finish();
				}
			}
		};

		playButton.setOnClickListener(backBtnListener);
		homeButton.setOnClickListener(backBtnListener);
		xButton.setOnClickListener(backBtnListener);

		backDialog.show();

	}

	public static void showRateUsDialog(Context context,RateUsCallbacks rateUsCallbacks){

		RateDialog dialog = new RateDialog(context, R.style.kiziDialogTheme, rateUsCallbacks);
		dialog.show();
		// Touching outside does not close the dialog, so RateDialog always ends through one of its
		// own buttons or back.
		dialog.setCanceledOnTouchOutside(false);

	}

	private static void initSplashDialog(Context context){
		// When the field is already set, the existing dialog is reused even if a different context
		// is passed.
		if(splashDialog==null){
			splashDialog = new Dialog(context);
			splashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			splashDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			splashDialog.setContentView(R.layout.splash_layout);
			splashDialog.setCanceledOnTouchOutside(false);
		}
	}

	public static void showSplash(Context context, int time){
		initSplashDialog(context);
		if(splashDialog!=null)
			splashDialog.show();

		// time is the delay in milliseconds. hideSplash is null-safe, so the timer does nothing if
		// the splash was already hidden.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				hideSplash();
			}
		}, time);
	}

	public static void hideSplash(){
		if(splashDialog!=null){
			splashDialog.dismiss();
			splashDialog = null;
		}
	}
}
