/*
 * Stacks the game center page and a full-screen tip overlay in a FrameLayout; the overlay is added
 * second, so it draws above the page. The overlay starts GONE. The caller shows it through
 * getDialogLayout when loading fails and wires the retry button through
 * TipsDialog.setClickListener.
 */
package cn.mibetia.gamecenter.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mibetia.gamecenter.util.DensityUtil;

/**
 * 游戏中心页面加上加载失败时的重试提示（提示层开始时隐藏）
 */
public class GameCenterLayout extends FrameLayout {

	private GameCenterView gameCenterView;
	private LinearLayout dialogLayout;
	private TipsDialog tipsDialog;

	public GameCenterLayout(Context context) {
		super(context);
		gameCenterView = new GameCenterView(context);
		addView(gameCenterView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		dialogLayout = new LinearLayout(context);
		dialogLayout.setGravity(Gravity.CENTER);
		// An alpha of 0x99 on black dims the page behind the tip at about 60% opacity (153/255).
		dialogLayout.setBackgroundColor(0x99000000);
		tipsDialog = new TipsDialog(context);
		dialogLayout.addView(tipsDialog);
		dialogLayout.setVisibility(View.GONE);
		addView(dialogLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public GameCenterView getGameCenterView() {
		return gameCenterView;
	}

	public LinearLayout getDialogLayout() {
		return dialogLayout;
	}

	public TipsDialog getTipsDialog() {
		return tipsDialog;
	}

	/**
	 * 提示语和重试按钮
	 */
	public static class TipsDialog extends LinearLayout {

		private Button retryButton;

		public TipsDialog(Context context) {
			super(context);
			setOrientation(LinearLayout.VERTICAL);
			setGravity(Gravity.CENTER_HORIZONTAL);
			setBackgroundColor(Color.WHITE);
			// 20dp converted to pixels: 20 at density 1, 40 at density 2.
			int padding = DensityUtil.dip2px(context, 20);
			setPadding(padding, padding, padding, padding);
			TextView tips = new TextView(context);
			tips.setText("网络有点问题哦~");
			tips.setTextColor(Color.DKGRAY);
			tips.setTextSize(16f);
			addView(tips);
			retryButton = new Button(context);
			retryButton.setText("重试");
			addView(retryButton);
		}

		/**
		 * Replaces any previous listener; until this is called, the button does nothing.
		 */
		public void setClickListener(View.OnClickListener listener) {
			retryButton.setOnClickListener(listener);
		}
	}
}
