/*
 * Stand-in for the Umeng push SDK's PushAgent (a push service that can't be had here): it keeps
 * nothing and receives no pushes. A push reaches the app through
 * com.readnovel.base.push.UmengPush's own entry for messages.
 */
package com.umeng.message;

import android.content.Context;

public class PushAgent {
	private static PushAgent instance;

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		return instance;
	}

	/**
	 * Does nothing here, unlike Umeng's, which reports the app start.
	 */
	public void onAppStart() {
	}
}
