/*
 * Stand-in for the QQ sign-in SDK (Tencent Open SDK), which can't be had here: no QQ client or
 * service is reachable, so login() answers through the listener's onError at once.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;

public class Tencent {
	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		// Fails at once, where the real SDK opens QQ sign-in.
		listener.onError(new UiError(-1, "QQ登录服务不可用", "stand-in for app " + appId));
		return -1;
	}
}
