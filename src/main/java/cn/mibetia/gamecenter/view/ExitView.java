/*
 * Builds the exit dialog in code as a vertical stack. At the top is a weighted title area. Below
 * it is a bottom block holding the ad image and a row of two image buttons, each followed by a
 * text label. The ad image starts hidden: the caller reveals it through setBottomBackground once
 * the picture arrives, or uses setFullBackground when there is none. Getters expose the title, the
 * ad image and the four clickable views, so the caller sets the texts and listeners.
 */
package cn.mibetia.gamecenter.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mibetia.gamecenter.util.ImageLoader;

/**
 * 退出对话框：标题、广告图（图片到达后显示）和“返回”“退出”两个按钮
 * <br>
 * 三个颜色依次是对话框、广告区和按钮区的底色；标题用 topBg 作底图。
 */
@SuppressWarnings("deprecation")
public class ExitView extends LinearLayout {

	private TextView textView;
	private ImageView adImage;
	private LinearLayout bottomLayout;
	private ImageView leftButton, rightButton;
	private TextView backTv, exitTv;

	public ExitView(Context context, String topBg, String bottomBg, String backBtn, String closeBtn,
			int dialogColor, int adColor, int buttonColor, int width, int height, int buttonWidth, int adHeight) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		// Fixed outer size in pixels, as given by the caller.
		setLayoutParams(new LayoutParams(width, height));
		setBackgroundColor(dialogColor);
		// title
		textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(17f);
		// Height 0 with weight 1 makes the title fill whatever height is left after the
		// wrap-content bottom block.
		addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		// A missing asset still yields a 1x1 drawable, so the title always gets a background.
		textView.setBackgroundDrawable(ImageLoader.getDrawable(context, topBg));
		// ad
		bottomLayout = new LinearLayout(context);
		bottomLayout.setOrientation(LinearLayout.VERTICAL);
		bottomLayout.setBackgroundColor(adColor);
		addView(bottomLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		adImage = new ImageView(context);
		adImage.setScaleType(ImageView.ScaleType.FIT_XY);
		adImage.setVisibility(View.GONE);
		// The ad keeps the caller's adHeight and stretches across the full width with FIT_XY, so
		// its aspect ratio is not kept.
		bottomLayout.addView(adImage, new LayoutParams(LayoutParams.MATCH_PARENT, adHeight));
		// buttons
		LinearLayout buttons = new LinearLayout(context);
		buttons.setGravity(Gravity.CENTER);
		buttons.setBackgroundColor(buttonColor);
		bottomLayout.addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Order matters: each button is followed by its label, giving back icon, 返回, close icon,
		// 退出 from left to right.
		leftButton = newButton(context, buttons, backBtn, buttonWidth);
		backTv = newLabel(context, buttons, "返回");
		rightButton = newButton(context, buttons, closeBtn, buttonWidth);
		exitTv = newLabel(context, buttons, "退出");
	}

	private static ImageView newButton(Context context, LinearLayout parent, String asset, int width) {
		ImageView button = new ImageView(context);
		button.setImageBitmap(ImageLoader.getBitmap(context, asset));
		// Each button is half of buttonWidth wide: 200 px gives 100 px.
		parent.addView(button, new LayoutParams(width / 2, LayoutParams.WRAP_CONTENT));
		return button;
	}

	private static TextView newLabel(Context context, LinearLayout parent, String text) {
		TextView label = new TextView(context);
		label.setText(text);
		label.setTextColor(Color.BLACK);
		label.setTextSize(16f);
		// The padding is in raw pixels, not dp, so the label's spacing changes with screen
		// density.
		label.setPadding(0, 20, 30, 20);
		parent.addView(label);
		return label;
	}

	public TextView getTextView() {
		return textView;
	}

	public ImageView getAdImage() {
		return adImage;
	}

	/**
	 * 没有广告图时：整个对话框一张底图
	 */
	public void setFullBackground(Context context, String asset) {
		setBackgroundDrawable(ImageLoader.getDrawable(context, asset));
	}

	/**
	 * 广告图到达后：下半部分换底图并显示广告
	 */
	public void setBottomBackground(Context context, String asset) {
		// Swaps the bottom block's background and reveals the ad. Setting the picture itself is
		// left to the caller, through getAdImage.
		bottomLayout.setBackgroundDrawable(ImageLoader.getDrawable(context, asset));
		adImage.setVisibility(View.VISIBLE);
	}

	public View getLeftButton() {
		return leftButton;
	}

	public View getBackTv() {
		return backTv;
	}

	public View getRightButton() {
		return rightButton;
	}

	public View getExitTv() {
		return exitTv;
	}
}
