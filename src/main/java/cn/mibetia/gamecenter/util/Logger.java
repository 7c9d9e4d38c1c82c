/*
 * Thin wrapper over android.util.Log. d, debug, warn and e print only when
 * GameCenterSdk.isLogEnabled is true; error and f always print at error level.
 */
package cn.mibetia.gamecenter.util;

import android.util.Log;

import cn.mibetia.gamecenter.config.GameCenterSdk;

/**
 * sdk日志输出，GameCenterSdk.isLogEnabled 为 false 时只输出错误
 */
public class Logger {

	public static void d(String tag, String msg) {
		if (GameCenterSdk.isLogEnabled) {
			Log.d(tag, msg);
		}
	}

	public static void debug(String tag, String msg) {
		d(tag, msg);
	}

	public static void warn(String tag, String msg) {
		if (GameCenterSdk.isLogEnabled) {
			Log.w(tag, msg);
		}
	}

	/**
	 * Unlike error and f, this error-level call is silenced when logging is off.
	 */
	public static void e(String tag, String msg) {
		if (GameCenterSdk.isLogEnabled) {
			Log.e(tag, msg);
		}
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * 严重错误（下载失败等），总是输出
	 */
	public static void f(String tag, String msg) {
		Log.e(tag, msg);
	}
}
