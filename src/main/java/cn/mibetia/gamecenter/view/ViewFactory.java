/*
 * Static helpers for building layouts in code, sized in dp and converted to pixels with
 * DensityUtil.
 */
package cn.mibetia.gamecenter.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.LinearLayout;

import cn.mibetia.gamecenter.util.DensityUtil;

/**
 * 代码布局用的小部件
 */
public class ViewFactory {

	/**
	 * 指定宽度(dp)的空白布局
	 */
	public static LinearLayout createEmptyLayout(Context context, int widthDp) {
		LinearLayout layout = new LinearLayout(context);
		// Width comes from the dp argument; height always fills the parent.
		layout.setLayoutParams(new LinearLayout.LayoutParams(DensityUtil.dip2px(context, widthDp),
				LinearLayout.LayoutParams.MATCH_PARENT));
		return layout;
	}

	/**
	 * 指定高度(dp)的间隔
	 */
	public static View createSpacer(Context context, int heightDp) {
		View view = new View(context);
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				DensityUtil.dip2px(context, heightDp)));
		return view;
	}

	/**
	 * 按下时显示 pressed，其余显示 normal
	 */
	public static Drawable createSelector(Drawable normal, Drawable pressed) {
		StateListDrawable selector = new StateListDrawable();
		selector.addState(new int[] { android.R.attr.state_pressed }, pressed);
		// An empty state set matches every state and StateListDrawable uses the first entry that
		// matches, so the pressed entry has to be added first or it would never show.
		selector.addState(new int[] {}, normal);
		return selector;
	}
}
