/*
 * Lays out the game center page as a vertical column: title bar, banner container, then list
 * container. Neither container holds anything here. The caller adds their content and makes them
 * visible.
 */
package cn.mibetia.gamecenter.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 游戏中心页面：标题栏、广告轮播容器、游戏列表容器（两个容器在数据到达后显示）
 */
public class GameCenterView extends LinearLayout {

	private TitleBarLayout titleBar;
	private LinearLayout slideshowLayout;
	private LinearLayout listViewLayout;

	public GameCenterView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.WHITE);
		titleBar = new TitleBarLayout(context);
		titleBar.getTitleTv().setText("游戏中心");
		// Uses a framework icon, so the back button needs nothing from assets.
		titleBar.getLeftButton().setImageResource(android.R.drawable.ic_menu_revert);
		addView(titleBar);
		slideshowLayout = new LinearLayout(context);
		slideshowLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		slideshowLayout.setVisibility(View.GONE);
		addView(slideshowLayout);
		listViewLayout = new LinearLayout(context);
		// Height 0 with weight 1 lets the list take all the height left below the title bar and
		// the banner.
		listViewLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		listViewLayout.setVisibility(View.GONE);
		addView(listViewLayout);
	}

	public TitleBarLayout getTitleBarView() {
		return titleBar;
	}

	public LinearLayout getSlideshowviewlayout() {
		return slideshowLayout;
	}

	public LinearLayout getListviewlayout() {
		return listViewLayout;
	}

	/**
	 * Forwards to the title bar's warning image.
	 */
	public ImageView getWarningImage() {
		return titleBar.getWarningImg();
	}
}
