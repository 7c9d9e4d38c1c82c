/*
 * Collects device and app facts for the SDK: an identifier, the model, the system version, phone
 * and network identifiers, the app version and the status bar height. Every lookup that can throw
 * or return null is wrapped to give an empty string, so callers can concatenate results without
 * null checks.
 */
package cn.mibetia.gamecenter.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 设备信息
 */
public class DeviceInfo {

	/**
	 * 设备唯一标识：ANDROID_ID，取不到时用型号、imei、mac 的md5
	 */
	public static String getDeviceCode(Context context) {
		// ANDROID_ID is preferred, and the fallback hash is built only when it is null or empty.
		// If both IMEI and MAC come back empty, the hash depends on the model alone.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (StringUtils.isEmpty(id)) {
			id = Md5Util.md5(getModel() + getImei(context) + getMac(context));
		}
		return id;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getSysVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getImei(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			// 无权限（Android 10 起普通应用取不到）
			return "";
		}
	}

	public static String getImsi(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = tm.getSubscriberId();
			// A missing permission, or any other exception, gives an empty string.
			return imsi == null ? "" : imsi;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getMac(Context context) {
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm.getConnectionInfo();
			// getConnectionInfo can return null, in which case no MAC is read.
			String mac = info == null ? null : info.getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getAppVersion(Context context) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pi.versionName == null ? "" : pi.versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static int getStatusBarHeight(Context context) {
		// Looks up the framework dimension by name. An id of 0 means it was not found, and 0 px is
		// returned.
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
