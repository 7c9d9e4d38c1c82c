package cn.mibetia.gamecenter.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * sdk文件的根目录：外部存储可用时在应用的外部文件夹，否则在内部文件夹
 */
public class StorageUtil {

	public static boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Falls back to internal storage when external storage is not mounted, and also when
	 * getExternalFilesDir returns null despite being mounted, so callers always get a directory.
	 */
	public static File getRootDir(Context context) {
		File dir = null;
		if (isExternalStorageAvailable()) {
			dir = context.getExternalFilesDir(null);
		}
		if (dir == null) {
			dir = context.getFilesDir();
		}
		return dir;
	}

	public static String getRootPath(Context context) {
		return getRootDir(context).getPath();
	}
}
