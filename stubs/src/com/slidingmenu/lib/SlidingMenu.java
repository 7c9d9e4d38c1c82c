/*
 * Small working replacement for the SlidingMenu library's SlidingMenu (no served package): a
 * layout holding the menu behind the content; the menu shows over the left part of the screen
 * when opened, and sliding can be turned off.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	private View content;
	private View menu;
	private boolean slidingEnabled = true;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setContent(View view) {
		if (content != null) {
			removeView(content);
		}
		content = view;
		addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		if (menu != null) {
			removeView(menu);
		}
		menu = view;
		view.setVisibility(View.GONE);
		int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.8f);
		addView(view, new LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.LEFT));
	}

	public void setSlidingEnabled(boolean enabled) {
		slidingEnabled = enabled;
	}

	public boolean isSlidingEnabled() {
		return slidingEnabled;
	}

	public boolean isMenuShowing() {
		return menu != null && menu.getVisibility() == View.VISIBLE;
	}

	public void showMenu() {
		if (menu != null && slidingEnabled) {
			// The menu appears over the content at once; unlike the library, nothing slides and no
			// swipe opens it.
			menu.setVisibility(View.VISIBLE);
		}
	}

	public void showContent() {
		if (menu != null) {
			menu.setVisibility(View.GONE);
		}
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}
}
