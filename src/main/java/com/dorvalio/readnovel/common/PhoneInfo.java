/*
 * Wraps a Context to report this app's version code and the device IMEI by delegating to utility
 * classes.
 */
package com.dorvalio.readnovel.common;

import android.content.Context;

import com.dorvalio.readnovel.utils.CommonUtils;
import com.readnovel.base.util.PhoneUtils;

/**
 * 本机与本应用的信息。
 */
public class PhoneInfo {
	/**
	 * Kept for the object's lifetime and passed to every delegate call.
	 */
	private final Context context;

	public PhoneInfo(Context context) {
		this.context = context;
	}

	/** 应用的versionCode。 */
	public int getCurrentVersion() {
		return CommonUtils.getAppVersionCode(context);
	}

	public String getImei() {
		return PhoneUtils.getPhoneImei(context);
	}
}
