package com.dorvalio.readnovel.utils;

import java.net.URLEncoder;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.readnovel.base.common.NetType;
import com.readnovel.base.util.LogUtils;
import com.readnovel.base.util.NetUtils;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.xs.ad.AppWall;
import com.xs.ad.GameCenter;

/**
 * 公共方法。
 */
public class CommonUtils {

	// ---- issue 3: 公共参数与版本 ----

	/**
	 * 每个请求都带的公共参数（机型、系统版本、网络），以"&"开头，接在已有查询参数后面。
	 */
	public static String getPublicArgs(Context context) {
		NetType nt = NetUtils.checkNet();
		String net = NetType.TYPE_WIFI.equals(nt) ? "wifi" : NetType.TYPE_MOBILE.equals(nt) ? "mobile" : "none";
		try {
			return "&model=" + URLEncoder.encode(String.valueOf(Build.MODEL), "UTF-8")
					+ "&osv=" + URLEncoder.encode(String.valueOf(Build.VERSION.RELEASE), "UTF-8")
					+ "&net=" + net;
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return "&net=" + net;
		}
	}

	/** 应用的versionCode，取不到时为0。 */
	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return 0;
		}
	}

	// ---- issue 9: 个人中心的入口 ----

	/** 设置：打开（再点收起）主界面的侧滑菜单 */
	public static void goToSetting(Activity activity) {
		if (activity instanceof SlidingFragmentActivity) {
			((SlidingFragmentActivity) activity).toggle();
		}
	}

	/** 游戏中心 */
	public static void goToGameCenter(Activity activity) {
		GameCenter.entry(activity);
	}

	/** 积分墙 */
	public static void goToAppWall(Activity activity) {
		AppWall.show(activity);
	}
}
