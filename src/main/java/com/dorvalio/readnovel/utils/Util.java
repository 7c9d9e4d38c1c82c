package com.dorvalio.readnovel.utils;

import java.security.MessageDigest;

import com.readnovel.base.common.CommonApp;

/**
 * 工具方法。
 */
public class Util {

	// ---- issue 3: 版本与摘要 ----

	/** 应用的versionCode（字符串）。 */
	public static String getVersionCode() {
		return String.valueOf(CommonUtils.getAppVersionCode(CommonApp.getInstance()));
	}

	/** UTF-8字符串的MD5，32位小写十六进制。 */
	public static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
