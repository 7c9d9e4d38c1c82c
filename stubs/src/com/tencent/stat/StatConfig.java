/*
 * Stand-in for Tencent MTA's StatConfig (an analytics service that can't be had here): its settings
 * change nothing.
 */
package com.tencent.stat;

public class StatConfig {
	/**
	 * These settings are ignored.
	 */
	public static void setDebugEnable(boolean enable) {
	}

	public static void setAutoExceptionCaught(boolean caught) {
	}

	public static void setStatSendStrategy(StatReportStrategy s) {
	}
}
