/*
 * Loads bitmaps and drawables from the app's assets for the SDK's built-in views. It never returns
 * null: a missing or undecodable asset becomes a 1x1 placeholder.
 */
package cn.mibetia.gamecenter.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

/**
 * 读取assets中的图片。assets里的 .9.png 没有经过编译，去掉四周一像素的标记边后使用
 */
public class ImageLoader {

	public static Bitmap getBitmap(Context context, String assetPath) {
		Bitmap bitmap = null;
		InputStream in = null;
		try {
			in = context.getAssets().open(assetPath);
			bitmap = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			Logger.error("ImageLoader", "读取图片失败:" + assetPath);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		// A 1x1 ARGB bitmap replaces a failed load, so callers such as ExitView can use the result
		// without checking.
		if (bitmap == null) {
			return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}
		// Crops one pixel from each side: a 48x48 .9.png becomes a 46x46 bitmap starting at (1,1).
		// Images 2 px wide or high, or smaller, are kept as they are, because cropping them would
		// leave no pixels.
		if (assetPath.endsWith(".9.png") && bitmap.getWidth() > 2 && bitmap.getHeight() > 2) {
			bitmap = Bitmap.createBitmap(bitmap, 1, 1, bitmap.getWidth() - 2, bitmap.getHeight() - 2);
		}
		return bitmap;
	}

	public static Drawable getDrawable(Context context, String assetPath) {
		return new BitmapDrawable(context.getResources(), getBitmap(context, assetPath));
	}

	public static Drawable loadAssetDrawable(Context context, String assetPath) {
		return getDrawable(context, assetPath);
	}
}
