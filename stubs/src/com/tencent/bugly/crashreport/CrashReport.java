/*
 * Stand-in for Tencent Bugly's CrashReport (a crash-report service that can't be had here): it
 * reports nothing.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
	/**
	 * Does nothing, where Bugly would start crash reporting.
	 */
	public static void initCrashReport(Context context, String id, boolean debug, UserStrategy strategy) {
	}

	public static class UserStrategy {
		public UserStrategy(Context context) {
		}

		public void setAppChannel(String channel) {
		}

		public void setAppReportDelay(long delay) {
		}
	}
}
