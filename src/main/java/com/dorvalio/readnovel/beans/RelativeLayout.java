/*
 * RelativeLayout subclass that swaps its content for a trigger view. Before clearing its children,
 * it passes to an optional callback each child whose tag is not that trigger. The callback is the
 * only state it adds to the platform class.
 */
package com.dorvalio.readnovel.beans;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * 充值中心放各渠道内容的容器：换内容时把移走的视图交给回调（充值中心把它们记在栈里）。
 */
public class RelativeLayout extends android.widget.RelativeLayout {

	/** 视图被移走时的回调 */
	public interface RemoveViewsCallBack {
		void removeViews(View view);
	}

	/**
	 * When null, removeAllViews(trigger) simply clears the children.
	 */
	private RemoveViewsCallBack removeViewsCallBack;

	public RelativeLayout(Context context) {
		super(context);
	}

	public RelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setRemoveViewsCallBack(RemoveViewsCallBack callBack) {
		this.removeViewsCallBack = callBack;
	}

	/**
	 * 为trigger（如按下的渠道按钮）换内容：移走全部子视图，交给回调的是别的触发者留下的那些
	 * （子视图的tag是它的触发者），同一渠道再按一次不重复记下。
	 */
	public void removeAllViews(View trigger) {
		if (removeViewsCallBack != null) {
			// The loop runs before removal, so every child is still attached when the callback
			// gets it.
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				// Tags are compared by identity; with children tagged A, A, B and trigger A, only
				// the B child reaches the callback.
				if (child.getTag() != trigger) {
					removeViewsCallBack.removeViews(child);
				}
			}
		}
		// Runs whether or not a callback is set, leaving the layout empty for the new content.
		removeAllViews();
	}
}
