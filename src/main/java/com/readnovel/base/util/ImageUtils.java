/*
 * Decodes an image file at two bytes per pixel (RGB_565, no alpha) and turns an out-of-memory
 * failure into a logged null.
 */
package com.readnovel.base.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片工具。
 */
public class ImageUtils {

	/** 以省内存的RGB_565读入图片文件；读不了时为null。 */
	public static Bitmap readBitMap(String path) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		try {
			return BitmapFactory.decodeFile(path, opt);
		} catch (OutOfMemoryError e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}
}
