package cn.mibetia.gamecenter.util;

public class StringUtils2 {

	/**
	 * null 或 "" 时为空
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
