/*
 * Blankness tests, where trim() treats every character up to U+0020 as whitespace.
 */
package com.readnovel.base.util;

/**
 * 字符串工具。
 */
public class StringUtils {

	/** null、空串或只有空白时为true。 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}
}
