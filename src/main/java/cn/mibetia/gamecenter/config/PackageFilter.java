/*
 * Decides whether a package name belongs to a game, by an exact listed name or by a keyword
 * substring.
 */
package cn.mibetia.gamecenter.config;

import java.util.Arrays;

public class PackageFilter {
	private static final boolean DEBUG = GameCenterSdk.DEBUG;

	/**
	 * 游戏包名列表
	 */
	private static final String[] GAME_PACKAGE_NAMES = new String[] {
			"air.com.uuzu.ydzs.c.ad",
			"air.com.uuzu.ydzs.c.ad.lenovo",
			"com.longjiang.cw",
			"com.yinhan.shenmo.changwan",
			"com.hugenstar.tdzmclient.cw",
			"com.heitao.mhj.ewan",
			"com.ahzs.cw2",
			"cc.thedream.qinsmoon.ewan2",
			"com.linekong.szrad.ewan",
			"cc.thedream.qinsmoon.ewan2",
	};

	private static final String[] PACKAGE_KEYWORDS = new String[] { ".ewan",
			".yiwan", ".changwan", ".cw" };

	/**
	 * True when the name is listed exactly or contains any keyword anywhere in it; a null name
	 * reaches packageName.contains and throws.
	 */
	public static boolean isGamePackage(String packageName) {
		boolean filter = Arrays.asList(GAME_PACKAGE_NAMES).contains(packageName);

		for (String keyword : PACKAGE_KEYWORDS) {
			if (packageName.contains(keyword)) {
				filter = true;
				break;
			}
		}

		return filter;
	}
}
