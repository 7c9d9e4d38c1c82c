/*
 * Opens the game-center SDK's entry page, passing this app's identifier from the gamecenter_appid
 * string resource.
 */
package com.xs.ad;

import android.content.Context;

import cn.mibetia.gamecenter.open.EWanGameCenterSdk;
import com.xs.webad.R;

/**
 * 应用进入游戏中心的入口：个人中心只在有这个类时显示游戏中心一项。
 */
public class GameCenter {

	/** 以应用在游戏中心的标识打开游戏中心（账号页入口） */
	public static void entry(Context context) {
		EWanGameCenterSdk.entryGameCenter(context, context.getString(R.string.gamecenter_appid));
	}
}
