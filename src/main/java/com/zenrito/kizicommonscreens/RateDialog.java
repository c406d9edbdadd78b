/*
 * Five-star rating dialog. Clicking a star sets appRate from 1 to 5, lights the stars up to it and
 * enables the rate button, which stays unclickable until then. The rate button reports appRate
 * through the callback. Ratings of at least MIN_RATE_FOR_STORE then open the store page and
 * dismiss; lower ones replace the content with a thank-you layout holding feedback and close
 * buttons. One listener dispatches every click by view id, including the buttons bound later on
 * the thank-you layout.
 */
package com.zenrito.kizicommonscreens;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.zenrito.kizicommonscreens.interfaces.RateUsCallbacks;

public class RateDialog extends Dialog{

	private ImageView star1;
	private ImageView star2;
	private ImageView star3;
	private ImageView star4;
	private ImageView star5;
	private ImageView rateBtn;
	private ImageView xBtn;
	/**
	 * Null until ShowThankYouDialog runs; onBackPressed uses this to tell whether the rating view
	 * or the thank-you view is showing.
	 */
	private ImageView feedbackBtn;
	private ImageView closeFeedbackBtn;
	private RateUsCallbacks rateUsCallbacks;
	private Context context;
	private boolean isRateBtnEnable = false;
	/**
	 * 0 means no star chosen yet. Only a star click sets 1 to 5.
	 */
	private int appRate = 0;
	private final int MIN_RATE_FOR_STORE = 4;
	/**
	 * GoToPlayStore appends "id=" and the package name to this query prefix.
	 */
	private String storeUrl = "https://play.google.com/store/apps/details?";
	private View.OnClickListener rateListener;


	public RateDialog(final Context context, int theme, RateUsCallbacks rateUsCallbacks) {
		super(context, theme);
		this.context=context;
		this.rateUsCallbacks=rateUsCallbacks;
		// The content is set in the constructor so findViewById works before show().
		setContentView(R.layout.rate_us);
		star1 = (ImageView)findViewById(R.id.star1);
		star2 = (ImageView)findViewById(R.id.star2);
		star3 = (ImageView)findViewById(R.id.star3);
		star4 = (ImageView)findViewById(R.id.star4);
		star5 = (ImageView)findViewById(R.id.star5);
		rateBtn = (ImageView)findViewById(R.id.btn_rate_us);
		xBtn = (ImageView)findViewById(R.id.close_dialog_btn);

		rateListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int id = v.getId();
				// Example: clicking star3 sets appRate to 3 and lights stars 1 to 3 while 4 and 5
				// go off.
				if (id == R.id.star1) {
					appRate = 1;
					isRateBtnEnable = true;
					SetDialogView(true,false,false,false,false); //STAR 1 Selected 
				} else if (id == R.id.star2) {
					appRate =2;
					isRateBtnEnable = true;
					SetDialogView(true,true,false,false,false); //STAR 2 Selected 
				} else if (id == R.id.star3) {
					appRate =3;
					isRateBtnEnable = true;
					SetDialogView(true,true,true,false,false); //STAR 3 Selected
				} else if (id == R.id.star4) {
					appRate =4;
					isRateBtnEnable = true;
					SetDialogView(true,true,true,true,false); //STAR 4 Selected
				} else if (id == R.id.star5) {
					appRate =5;
					isRateBtnEnable = true;
					SetDialogView(true,true,true,true,true); //STAR 5 Selected
				} else if(id == R.id.close_dialog_btn){ //Close Dialog (x) button
					// Reports the non-rating before dismissing, so the callback fires even if
					// dismiss throws.
					UserDidntRate();
					try {
						dismiss();
					} catch (Exception ex) {
						Log.e("RateDialog", "Error, onClick : case R.id.close_dialog_btn: " + ((ex.getMessage() != null) ? ex.getMessage() : ""));
					}
				}  else if (id == R.id.btn_rate_us) {
					// The rating is reported before branching. For example, appRate 4 meets the
					// threshold and opens the store, while appRate 3 shows the thank-you view.
					UserRateApp();
					if (appRate >= MIN_RATE_FOR_STORE) { //Moving To Play Store
						GoToPlayStore(context);
					} else { //Show Thank You Dialog Box
						ShowThankYouDialog();
					}
				}  else if (id == R.id.rate_us_feedback_btn) {
					GoToContactWebPage();
				}  else if (id == R.id.close_thanks_dialog_btn) {
					// Closing the thank-you view sends no didn't-rate callback because the rating
					// was already reported.
					try {
						dismiss();
					} catch (Exception ex) {
						Log.e("RateDialog", "Error, onClick : case R.id.close_thanks_dialog_btn: " + ((ex.getMessage() != null) ? ex.getMessage() : ""));
					}
				}
			}
		};


		star1.setOnClickListener(rateListener);
		star2.setOnClickListener(rateListener);
		star3.setOnClickListener(rateListener);
		star4.setOnClickListener(rateListener);
		star5.setOnClickListener(rateListener);
		rateBtn.setOnClickListener(rateListener);
		// Blocks rating before any star is chosen (setOnClickListener made it clickable);
		// SetDialogView turns the button back on.
		rateBtn.setClickable(false);
		xBtn.setOnClickListener(rateListener);
	}

	@Override
	public void onBackPressed() {
		// close dialog even without going to Play; on the thank-you view the rating was already sent
		if (feedbackBtn == null)
			UserDidntRate();
		super.onBackPressed();
	}

	private void UserDidntRate() {
		rateUsCallbacks.onUserDidntRateCallback();
	}

	private void GoToContactWebPage() {
		Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse("http://games-portal.example/contact"));
		context.startActivity(intent);
		try {
			dismiss();
		} catch (Exception ex) {
			Log.e("RateDialog", "Error, GoToContactWebPage: " + ((ex.getMessage() != null) ? ex.getMessage() : ""));
		}
	}
	private void ShowThankYouDialog() {
		// Replacing the content view removes the star views from the window, but the same
		// rateListener is bound to the new buttons.
		setContentView(R.layout.thanks_dialog);
		feedbackBtn = (ImageView)findViewById(R.id.rate_us_feedback_btn);
		closeFeedbackBtn = (ImageView)findViewById(R.id.close_thanks_dialog_btn);
		feedbackBtn.setOnClickListener(rateListener);
		closeFeedbackBtn.setOnClickListener(rateListener);
	}


	/**
	 * The flags map to stars 1 to 5. The outer stars use sad and happy drawables, the middle three
	 * plain ones.
	 */
	private void SetDialogView(boolean flag1, boolean flag2,
							   boolean flag3, boolean flag4, boolean flag5) {
		// Each star branch sets isRateBtnEnable before calling here, so the first star click turns
		// the rate button on for good.
		if (isRateBtnEnable) {
			rateBtn.setImageResource(R.drawable.rate_us_btn_on);
			rateBtn.setClickable(true);
		}
		if (flag1) {
			star1.setImageResource(R.drawable.sad_star_on);
		} else {
			star1.setImageResource(R.drawable.sad_star_off);
		}
		if (flag2) {
			star2.setImageResource(R.drawable.star_on);
		} else {
			star2.setImageResource(R.drawable.star_off);
		}
		if (flag3) {
			star3.setImageResource(R.drawable.star_on);
		} else {
			star3.setImageResource(R.drawable.star_off);
		}
		if (flag4) {
			star4.setImageResource(R.drawable.star_on);
		} else {
			star4.setImageResource(R.drawable.star_off);
		}
		if (flag5) {
			star5.setImageResource(R.drawable.happy_star_on);
		} else {
			star5.setImageResource(R.drawable.happy_star_off);
		}
	}

	private void GoToPlayStore(Context context) {
		// Example: package com.example.game gives the URL with "?id=com.example.game" at the end.
		storeUrl = storeUrl + "id=" + context.getPackageName();
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
		try {
			dismiss();
		} catch (Exception ex) {
			Log.e("RateDialog", "Error, GoToPlayStore: " + ((ex.getMessage() != null) ?  ex.getMessage() : ""));
		}
	}

	private void UserRateApp() {
		// appRate is 1 to 5 here, because the rate button becomes clickable only after a star
		// click.
		rateUsCallbacks.onUserRateAppCallBack(appRate);
	}
}
