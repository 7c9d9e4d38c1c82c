/*
 * Reports the active network as none, Wi-Fi or mobile, using the application context's
 * ConnectivityManager.
 */
package com.readnovel.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.readnovel.base.common.CommonApp;
import com.readnovel.base.common.NetType;

/**
 * 网络状态。
 */
public class NetUtils {

	/** 当前连接的网络类型，没有连接时为TYPE_NONE。 */
	public static NetType checkNet() {
		Context ctx = CommonApp.getInstance();
		if (ctx == null) {
			return NetType.TYPE_NONE;
		}
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NetType.TYPE_NONE;
		}
		// Any connected type other than Wi-Fi, such as Ethernet or Bluetooth, is reported as
		// TYPE_MOBILE.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NetType.TYPE_WIFI : NetType.TYPE_MOBILE;
	}
}
