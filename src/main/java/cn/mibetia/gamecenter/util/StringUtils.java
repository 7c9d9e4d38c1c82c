/*
 * Emptiness check only: whitespace-only strings such as " " count as non-empty.
 */
package cn.mibetia.gamecenter.util;

public class StringUtils {

	/**
	 * null 或 "" 时为空
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
