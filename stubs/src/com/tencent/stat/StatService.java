/*
 * Stand-in for Tencent MTA's StatService (an analytics service that can't be had here): page
 * events are accepted and sent nowhere.
 */
package com.tencent.stat;

import android.content.Context;

public class StatService {
	/**
	 * Does nothing with the event.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onStop(Context context) {
	}

	public static void onLowMemory(Context context) {
	}
}
