/*
 * Stand-in for China Unicom's billing SDK loader (a billing service that can't be had here): nothing
 * is ever paid through it, so the result listener is never called.
 */
package com.unicom.dcLoader;

import android.content.Context;

public class Utils {
	private static Utils instance;

	public static synchronized Utils getInstances() {
		if (instance == null) {
			instance = new Utils();
		}
		return instance;
	}

	/**
	 * Ignores every argument and never calls the listener, unlike the real SDK, which initialises
	 * billing.
	 */
	public void initSDK(Context context, String appId, String cpCode, String cpId, String company,
			String phone, String game, String channelId, UnipayPayResultListener listener) {
	}

	public interface UnipayPayResultListener {
		void PayResult(String payCode, int resultCode, String info);
	}
}
