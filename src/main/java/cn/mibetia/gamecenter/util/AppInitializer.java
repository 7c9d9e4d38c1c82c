/*
 * Stores the application context in GameCenterSdk.appContext, so an activity passed in is not
 * kept.
 */
package cn.mibetia.gamecenter.util;

import android.content.Context;

import cn.mibetia.gamecenter.config.GameCenterSdk;

public class AppInitializer {

	/**
	 * 保存应用上下文
	 */
	public static void init(Context context) {
		GameCenterSdk.appContext = context.getApplicationContext();
	}
}
