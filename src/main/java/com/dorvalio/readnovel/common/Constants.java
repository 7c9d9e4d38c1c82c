/*
 * Holds app-wide constants: storage directories under the external storage root, the
 * swipe-to-close distance and the login types.
 */
package com.dorvalio.readnovel.common;

import java.io.File;

import android.os.Environment;

/**
 * 常量：存储目录、手势距离、登录方式。
 */
public class Constants {
	/**
	 * This is evaluated once when the class loads and ends with a separator, so each directory
	 * below is formed by plain concatenation.
	 */
	private static final String READNOVEL_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + "readnovel" + File.separator;

	/** 网络图片缓存目录。 */
	public static final String READNOVEL_IMGCACHE = READNOVEL_ROOT + "imgcache";
	/** 离线行为日志目录，每天一个文件 yyyyMMdd.txt。 */
	public static final String READNOVEL_OFFLINE_LOG = READNOVEL_ROOT + "offlinelog";
	/** 行为日志文件名的前缀（目录加分隔符），后接 yyyyMMdd.txt。 */
	public static final String USER_ACTION_RECORD = READNOVEL_OFFLINE_LOG + File.separator;

	// ---- 在线书籍缓存 ----
	/** 在线书籍的缓存目录：每本书一个子目录，放目录文件和章节文件。 */
	public static final String READNOVEL_BOOK = READNOVEL_ROOT + "book";

	/** 右滑关闭界面所需的最小水平距离（像素），也是允许的最大垂直偏移。 */
	public static final int MIN_DISTANCE = 100;

	/** 登录方式。 */
	public enum LoginType {
		def
	}
}
