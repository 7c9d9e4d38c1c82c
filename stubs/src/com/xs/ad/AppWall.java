/*
 * Stand-in for the ad service's app wall (积分墙: an offer wall of apps to install for points),
 * which can't be had: showing the wall only says that no offers are available. The user centre
 * shows its app-wall row only when this class exists.
 */
package com.xs.ad;

import android.content.Context;
import android.widget.Toast;

public class AppWall {

	public static void show(Context context) {
		Toast.makeText(context, "暂无推荐应用", Toast.LENGTH_SHORT).show();
	}
}
