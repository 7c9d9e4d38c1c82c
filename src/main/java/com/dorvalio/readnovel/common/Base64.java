/*
 * Decodes server-sent Base64 text with Android's decoder and default flags, turning null into an
 * empty array.
 */
package com.dorvalio.readnovel.common;

/**
 * Base64（服务器下发的密码用它编码）。
 */
public class Base64 {

	/** 解码；s为null时得到空数组。 */
	public static byte[] decode(String s) {
		if (s == null) {
			return new byte[0];
		}
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
