/*
 * Logs errors and info under one fixed tag; String.valueOf turns a null message into the text
 * "null" instead of failing.
 */
package com.readnovel.base.util;

import android.util.Log;

/**
 * 日志。
 */
public class LogUtils {
	private static final String TAG = "readnovel";

	public static void error(String msg, Throwable e) {
		Log.e(TAG, String.valueOf(msg), e);
	}

	public static void info(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}
}
