/*
 * Shows an exit dialog built from ExitView, sized from the screen before the view is created. The
 * intent supplies a title and an optional ad item. With an item, the ad image is loaded
 * asynchronously into the ad slot, and tapping it hands the ad to AdClickHandler and closes the
 * activity. The left button and back text just close, while the right button and exit text close
 * and then call the listener held by ExitDialogHelper.
 */
package cn.mibetia.gamecenter.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cn.mibetia.gamecenter.api2.AdClickHandler;
import cn.mibetia.gamecenter.api2.AdImageLoader;
import cn.mibetia.gamecenter.api2.ExitDialogHelper;
import cn.mibetia.gamecenter.config.GameCenterSdk;
import cn.mibetia.gamecenter.open.EWanAdItem;
import cn.mibetia.gamecenter.util.DeviceInfo;
import cn.mibetia.gamecenter.view.ExitView;

public class ExitActivity extends Activity {

	private static final String TOP_BG_IMAGE = "ewangamecentersdk/cw_bg_top_gray.9.png";
	private static final String BOTTOM_BG_IMAGE = "ewangamecentersdk/cw_bg_buttom_gray.9.png";
	private static final String BACK_BTN_IMAGE = "ewangamecentersdk/cw_back_btn_white.png";
	private static final String CLOSE_BTN_IMAGE = "ewangamecentersdk/cw_close_btn_yellow.png";
	private static final String FULL_BG_IMAGE = "ewangamecentersdk/cw_bg_full_gray.9.png";
	/**
	 * Sizes in pixels, filled by initDialogSize before ExitView is constructed in onCreate, since
	 * the view takes them as constructor arguments.
	 */
	private int dialogWidth = 0;
	private int dialogHeight = 0;
	private int buttonWidth = 0;
	private int adHeight = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initDialogSize();
		Intent intent = getIntent();
		// Without an intent, no view is built and no content view is set.
		if (intent != null) {

			final ExitView exitView = new ExitView(this, TOP_BG_IMAGE,
					BOTTOM_BG_IMAGE, BACK_BTN_IMAGE, CLOSE_BTN_IMAGE,
					0xffeeeeee, 0xffeeeeee, 0xffeeeeee,
					dialogWidth, dialogHeight, buttonWidth, adHeight);
			final EWanAdItem item = (EWanAdItem) intent
					.getSerializableExtra("item");
			String title = intent.getStringExtra("title");
			LinearLayout mainLayout = new LinearLayout(this);
			mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			mainLayout.setGravity(Gravity.CENTER);
			mainLayout.addView(exitView);
			exitView.getTextView().setText(title);

			if (item != null) {
				// The full background is set in both branches; once the ad bitmap loads, the
				// bottom background is applied as well.
				exitView.setFullBackground(this, FULL_BG_IMAGE);
				// The game id, as a string, is passed as the loader's uid.
				AdImageLoader.getInstance().loadImage(this,
						String.valueOf(item.getGameid()), item.getImageurl(),
						new AdImageLoader.AdImageLoadCallback() {

							@Override
							public void onImageLoaded(String uid, String url, Bitmap bitmap) {
								exitView.getAdImage().setImageBitmap(bitmap);
								exitView.setBottomBackground(ExitActivity.this, BOTTOM_BG_IMAGE);
							}
						});
				exitView.getAdImage().setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								AdClickHandler.handleAdClick(
										ExitActivity.this,
										GameCenterSdk.appId, item);
								finish();
							}
						});
			} else {
				exitView.setFullBackground(this, FULL_BG_IMAGE);
			}

			exitView.getLeftButton().setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							finish();
						}
					});

			exitView.getBackTv().setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							finish();
						}
					});

			exitView.getRightButton().setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							// finish only schedules the close, so the exit listener still runs
							// within this click.
							finish();
							ExitDialogHelper.getExitRightBtnListener().onClick(
									v);
						}
					});

			exitView.getExitTv().setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							finish();
							ExitDialogHelper.getExitRightBtnListener().onClick(
									v);
						}
					});

			setContentView(mainLayout);
			// Semi-transparent black backdrop behind the centered dialog.
			mainLayout.setBackgroundColor(0x99000000);
		}

	}

	private void initDialogSize() {
		WindowManager wm = getWindowManager();
		int screenHeight = wm.getDefaultDisplay().getHeight();
		int screenWidth = wm.getDefaultDisplay().getWidth();
		int statusBarHeight = DeviceInfo.getStatusBarHeight(this);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// In landscape the width is three quarters of the usable height, e.g. height 1080 with
			// a 60 status bar gives 1020*3/4 = 765; in portrait it is four fifths of the width,
			// e.g. 1080 gives 864.
			dialogWidth = (screenHeight - statusBarHeight) * 3 / 4;
		} else {
			dialogWidth = screenWidth * 4 / 5;
		}
		// Square dialog; with width 864, the buttons are 288 wide and the ad area is 345 high
		// (864*2/5 = 345.6, truncated by integer division).
		dialogHeight = dialogWidth;
		buttonWidth = dialogWidth / 3;
		adHeight = dialogWidth * 2 / 5;
	}

}
