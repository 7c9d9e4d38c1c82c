/*
 * Device helpers: one returns an identifier string that falls back from the telephony device ID to
 * ANDROID_ID to an empty string; the other checks whether a class can be loaded.
 */
package com.readnovel.base.util;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 手机信息。
 */
public class PhoneUtils {

	/** 设备的IMEI；拿不到时（无权限、无电话模块）用ANDROID_ID，再不行为空串。 */
	public static String getPhoneImei(Context context) {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				imei = tm.getDeviceId();
			}
		} catch (Exception e) {
			LogUtils.info("no device id: " + e.getMessage());
		}
		if (StringUtils.isBlank(imei)) {
			imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// Never returns null, so callers can concatenate or compare the result directly.
		return imei == null ? "" : imei;
	}

	/** 类是否存在（可选模块是否打进了包）。 */
	public static boolean checkClass(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
}
