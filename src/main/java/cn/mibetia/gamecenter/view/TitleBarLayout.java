/*
 * Builds a title bar in code and exposes its child views through getters, so callers set text,
 * images, listeners and badge visibility. The bar is full width, 50 dp tall and uses a nine-patch
 * background. On the left, a horizontal row holds a spacer, an image button, an image and a title
 * column. On the right, a container holds a download button with a red warning badge pinned to its
 * top-right corner, hidden at first. Assets are loaded through ImageLoader while the constructor
 * runs, and the download button takes its size from its normal-state bitmap.
 */
package cn.mibetia.gamecenter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.mibetia.gamecenter.util.DensityUtil;
import cn.mibetia.gamecenter.util.ImageLoader;

/**
 * 标题栏布局
 */
public class TitleBarLayout extends RelativeLayout {
	/**
	 * Height in dp, converted to pixels with dip2px when the layout is built.
	 */
	public static final int TITLE_BAR_HEIGHT = 50;
	private Button rightButton;
	private LinearLayout leftEmptyLayout;
	private ImageButton leftButton;
	private TextView titleTv;
	private ImageView leftImg;
	private ImageView warningImg;
	/**
	 * The button needs this view id so the warning image's RelativeLayout rules can align to it.
	 */
	private final int rightButtonId = 0x00000100;// 下载
	/**
	 * Keeps the bitmap as loaded; the badge shows a two-thirds-size copy made from it.
	 */
	private Bitmap warningBitmap;

	@SuppressWarnings("deprecation")
	private void initViews(Context context) {
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				DensityUtil.dip2px(context, TITLE_BAR_HEIGHT));
		setLayoutParams(layoutParams);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundDrawable(ImageLoader.getDrawable(context,
				"ewangamecentersdk/ewan_title_bar_bg.9.png"));
		// left button layout
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setGravity(Gravity.CENTER_VERTICAL);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams linearLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Centres the whole left row vertically within the bar.
		linearLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		linearLayout.setLayoutParams(linearLayoutParams);
		addView(linearLayout);
		// Leading spacer of 20 before the button, exposed so callers can adjust the left inset.
		leftEmptyLayout = ViewFactory.createEmptyLayout(context,20);
		linearLayout.addView(leftEmptyLayout);
		// left image button
		leftButton = new ImageButton(context);
		// The left button is 50 by 45 dp, converted to pixels.
		LayoutParams leftButtonParams = new LayoutParams(DensityUtil.dip2px(context,
				leftButtonWidth), DensityUtil.dip2px(context, leftButtonHeight));
		leftButton.setLayoutParams(leftButtonParams);
		linearLayout.addView(leftButton);
		// left image
		leftImg = new ImageView(context);
		LayoutParams leftImageParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		leftImg.setLayoutParams(leftImageParams);
		linearLayout.addView(leftImg);

		// text layout (title)
		LinearLayout textLayout = new LinearLayout(context);
		textLayout.setOrientation(LinearLayout.VERTICAL);
		LayoutParams textLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textLayout.setLayoutParams(textLayoutParams);
		linearLayout.addView(textLayout);
		// title
		titleTv = new TextView(context);
		LinearLayout.LayoutParams titleTvParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleTv.setLayoutParams(titleTvParams);
		titleTv.setTextSize(18f);
		titleTv.setMaxLines(1);
		titleTv.setTextColor(Color.WHITE);
		textLayout.addView(titleTv);
		// A spacer of 6 sits under the title inside the vertical text column.
		textLayout.addView(ViewFactory.createSpacer(context,6));
		// right button layout
		RelativeLayout rightRelative = new RelativeLayout(context);
		LayoutParams rightRelativeParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// The right container spans the bar's height, is pinned to the right edge and has a 20 dp
		// right margin.
		rightRelativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightRelativeParams.rightMargin = DensityUtil.dip2px(context,20);
		rightRelative.setLayoutParams(rightRelativeParams);
		addView(rightRelative);

		rightButton = new Button(context);
		rightButton.setId(rightButtonId);
		// right button
		Bitmap bmp = ImageLoader.getBitmap(context,
				"ewangamecentersdk/ewan_title_bar_download_nor.png");
		// The button is sized in raw pixels from the normal-state bitmap, not converted from dp,
		// so it matches the image exactly.
		LayoutParams rightButtonParams = new LayoutParams(bmp.getWidth(),
				bmp.getHeight());
		rightButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		rightButton.setLayoutParams(rightButtonParams);
		// The background is a selector that switches between the normal and selected download
		// images.
		rightButton.setBackgroundDrawable(ViewFactory.createSelector(ImageLoader
				.getDrawable(context,
						"ewangamecentersdk/ewan_title_bar_download_nor.png"),
				ImageLoader.getDrawable(context,
						"ewangamecentersdk/ewan_title_bar_download_sel.png")));
		rightRelative.addView(rightButton);
		// warning image
		warningImg = new ImageView(context);
		LayoutParams warningImgParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Aligning the badge's top and right edges to the button places it over the button's
		// top-right corner.
		warningImgParams.addRule(RelativeLayout.ALIGN_TOP, rightButton.getId());
		warningImgParams.addRule(RelativeLayout.ALIGN_RIGHT,
				rightButton.getId());
		warningImg.setLayoutParams(warningImgParams);
		warningBitmap = ImageLoader.getBitmap(context,
				"ewangamecentersdk/ewan_red_warning.png");
		// Scaled to two thirds with integer division, so a 31 by 31 bitmap becomes 20 by 20.
		warningImg.setImageBitmap(DensityUtil.scaleBitmap(warningBitmap,
				(warningBitmap.getWidth() * 2) / 3, (warningBitmap.getHeight() * 2) / 3));
		rightRelative.addView(warningImg);
		// The badge starts hidden; callers show it through getWarningImg.
		warningImg.setVisibility(View.GONE);
	}

	public ImageView getWarningImg() {
		return warningImg;
	}

	public ImageView getLeftImg() {
		return leftImg;
	}

	public ImageButton getLeftButton() {
		return leftButton;
	}

	public Button getRightButton() {
		return rightButton;
	}

	public TextView getTitleTv() {
		return titleTv;
	}

	public LinearLayout getLeftEmptyLayout(){
		return leftEmptyLayout;
	}
	
	public TitleBarLayout(Context context) {
		super(context);
		initViews(context);
	}

	private Bitmap createWarningBitmap(Context context) {
		Bitmap bmp = ImageLoader.getBitmap(context,
				"ewangamecentersdk/ewan_red_warning.png");
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		return DensityUtil.scaleBitmap(bmp, w * 3, h * 3);
	}

	/**
	 * These constant fields are set before the constructor body calls initViews, so declaring them
	 * at the end of the class does not affect their values there.
	 */
	private final int leftButtonWidth = 50;
	private final int leftButtonHeight = 45;
}
