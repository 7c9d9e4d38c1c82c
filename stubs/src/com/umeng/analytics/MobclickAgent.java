/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent (an analytics service that can't be had
 * here): page resumes and pauses are accepted and sent nowhere.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	/**
	 * Empty in this stub, unlike Umeng's, which records a session start.
	 */
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
