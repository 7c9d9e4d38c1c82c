package cn.mibetia.gamecenter.util;

import java.security.MessageDigest;

public class Md5Util {

	/**
	 * 字符串的md5值（32位小写十六进制）
	 */
	public static String md5(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// OR with 0x100 forces three hex digits, and substring(1) drops the leading 1,
				// which gives zero padding: byte 0x0a becomes 0x10a, "10a", then "0a".
				sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any exception, such as a missing algorithm, is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
}
