/*
 * Keeps the SDK's global settings in static fields and prepares its storage. init records the app
 * id and entry position, runs AppInitializer, then makes sure the image, apk, update and temp
 * folders exist under StorageUtil's root directory. The directory names are relative to that root,
 * and init does not create the ad apk folder. getDefaultImage loads one asset drawable on first
 * use and hands back the same object afterwards.
 */
package cn.mibetia.gamecenter.config;

import android.content.Context;
import android.graphics.drawable.Drawable;

import cn.mibetia.gamecenter.util.AppInitializer;
import cn.mibetia.gamecenter.util.Logger;
import cn.mibetia.gamecenter.util.ImageLoader;
import cn.mibetia.gamecenter.util.StorageUtil;
import cn.mibetia.gamecenter.open.EntryPositionType;

import java.io.File;

public class GameCenterSdk {
	public static final boolean DEBUG = false;

	public static final String VERSION_NAME = "1.1.1";
	public static final int VERSION_CODE = 111;
	
	/** 日志TAG */
	public static final String TAG = "EwanGameCenterSdk";

	/** 上下文 */
	public static Context appContext;
	
	/** 应用ID */
	public static String appId;

	public static final int MAX_RETRY_COUNT = 8;		
	
	public static boolean isLogEnabled = true;
	
	public static boolean isEntryEnabled = true;
	
	/** 默认的入口位置 */
	public static EntryPositionType entryPositionType = EntryPositionType.Common;
	
	/** 日志输出文件夹 */
	public final static String LOG_FILE_DIR = "/GameCenterWriteFileLog";

	public static String CHANNEL_ID = "1";
	
	/** 缓存目录 */
	public static String IMAGE_DIR = "ewangamecenter/images";
	
	public static String APK_DIR = "ewangamecenter/apk";
	
	public static String UPDATE_DIR = "ewangamecenter/updata";
	
	public static String TEMP_DIR = "ewangamecenter/temp";
	
	public static String ENCRYPTED_EXT = ".edf";
	
	public static String AD_APK_DIR = "ewangamecenter/adapk";
	
	/**
	 * 默认图片
	 */
	private static Drawable defaultImage = null;
	

	/**
	 * 取默认图片
	 */
	public static Drawable getDefaultImage(Context context){
		if(defaultImage == null){
			// Loaded from assets only while the cache is null, so only the first call's context is
			// used and later callers share one Drawable.
			defaultImage = ImageLoader.loadAssetDrawable(context,"ewangamecentersdk/ewan_game_list_default_img.9.png");
		}
		return defaultImage;
	}

	/**
	 * 初始化，入口函数
	 */
	public static void init(final Context context, final String appid,
			final EntryPositionType entryType) {
		appId = appid;
		entryPositionType = entryType;
		// AppInitializer runs before the folders are made; createDirectory only logs a failed
		// mkdirs, so init still returns normally.
		AppInitializer.init(context);

		/** 创建缓存目录 */
		createDirectory(context, IMAGE_DIR);
		createDirectory(context, APK_DIR);
		createDirectory(context, UPDATE_DIR);
		createDirectory(context, TEMP_DIR);
	}

	/**
	 * 判断是否存在文件夹，不存在则创建
	 * @param dirName 文件夹名称
	 */
	private static void createDirectory(final Context context, final String dirName) {
		Logger.debug(TAG, "检测文件夹:" + dirName);
		// dirName is joined to the storage root, and mkdirs creates nested names such as "a/b" in
		// one call.
		File dirFile = new File(StorageUtil.getRootDir(context), dirName);
		if (!dirFile.exists()) {
			Logger.debug(TAG, "文件夹不存在，需要创建文件夹：" + dirFile.getPath());
			if (dirFile.mkdirs()) {
				Logger.debug(TAG, "创建文件夹成功!");
			} else {
				Logger.error(TAG, "创建文件夹失败!");
			}
		} else {
			Logger.debug(TAG, "文件夹已存在!");
		}
	}
}
