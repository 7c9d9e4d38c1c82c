/*
 * Millisecond constants built up from SECOND, and the current time as a whole-second Unix
 * timestamp string.
 */
package com.readnovel.base.util;

/**
 * 时间常量（毫秒）与时间戳。
 */
public class DateUtils {
	public static final long SECOND = 1000L;
	public static final long MINUTE = 60 * SECOND;
	public static final long HOUR = 60 * MINUTE;

	/** 当前的Unix时间戳（秒）。 */
	public static String getStrTimestamp() {
		return String.valueOf(System.currentTimeMillis() / SECOND);
	}
}
