/*
 * Small helpers for dp-to-pixel conversion and bitmap scaling.
 */
package cn.mibetia.gamecenter.util;

import android.content.Context;
import android.graphics.Bitmap;

public class DensityUtil {

	public static int dip2px(Context context, int dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel. 10dp at density 1.5 gives 15 + 0.5 = 15.5, cast
		// to 15; 3dp gives 4.5 + 0.5 = 5.
		return (int) (dp * scale + 0.5f);
	}

	public static int dpToPx(Context context, int dp) {
		return dip2px(context, dp);
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		// Both sizes are clamped to at least 1, so a zero or negative target still yields a valid
		// bitmap; filtering is on.
		return Bitmap.createScaledBitmap(bitmap, Math.max(width, 1), Math.max(height, 1), true);
	}
}
