/*
 * Shows a full-screen, focusable popup inflated from a layout while VersionShowDao reports that
 * this help is still due. It records the help as shown when the popup is dismissed.
 */
package com.dorvalio.readnovel.common;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.dorvalio.readnovel.db.orm.dao.impl.VersionShowDao;
import com.dorvalio.readnovel.db.orm.dao.impl.VersionShowDao.VersionShowEnum;

/**
 * 帮助浮层：每个版本第一次进入某页时盖在页面上，点一下就关掉，以后不再显示
 */
public class ViewHelpProvider {
	private static final ViewHelpProvider instance = new ViewHelpProvider();

	private ViewHelpProvider() {
	}

	public static ViewHelpProvider getInstance() {
		return instance;
	}

	/** 需要显示时弹出 layoutRes 的浮层并返回它，否则返回 null */
	public PopupWindow handle(Activity activity, final VersionShowEnum e, int layoutRes) {
		if (activity == null || activity.isFinishing()
				|| !VersionShowDao.getInstance().needShow(e)) {
			return null;
		}
		View view = activity.getLayoutInflater().inflate(layoutRes, null);
		final PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, true);
		// A non-null background is what lets the back key dismiss the popup on older platform
		// versions.
		pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		// The record is made on any dismissal, whether by tap, back key or code, so the help
		// counts as seen even when the caller closes it.
		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				VersionShowDao.getInstance().update(e);
			}
		});
		// The popup is centred over the activity's decor view at full size, covering the whole
		// page.
		pop.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		return pop;
	}
}
