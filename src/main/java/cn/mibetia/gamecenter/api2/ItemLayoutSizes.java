/*
 * Computes pixel sizes for items in a two-column grid from the screen width, leaving a dp margin
 * at both sides and one gap between the columns; large and small item heights are fixed fractions
 * of the item width.
 */
package cn.mibetia.gamecenter.api2;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import cn.mibetia.gamecenter.util.DensityUtil;

/**
 * 布局文件大小配置
 * 
 */
public class ItemLayoutSizes {

    // 偏移尺寸
    private static final int SIDE_OFFSET_DP = 2;
    /**
     * Offsets are in dp and are converted to pixels with DensityUtil for each calculation.
     */
    private static final int ITEM_OFFSET_DP = 2;

    /**
     * 偏移尺寸规则
     * 
     * @return
     */
    public static int getSideOffsetDp() {
        return SIDE_OFFSET_DP;
    }

    public static int getItemOffsetDp() {
        return ITEM_OFFSET_DP;
    }

    /**
     * 单项宽度
     * 
     * @param context
     * @return
     */
    public static int getItemWidth(final Context context) {
        // The context must be an Activity, because it is cast to reach the window manager.
        WindowManager wm = ((Activity) context).getWindowManager();
        int w = wm.getDefaultDisplay().getWidth();
        int sideOffset = DensityUtil.dpToPx(context, SIDE_OFFSET_DP);
        int itemOffset = DensityUtil.dpToPx(context, ITEM_OFFSET_DP);
        // Takes both side margins and one middle gap from the width, then halves it. Example:
        // width 1080 with 6 px per offset gives (1080 - 12 - 6) / 2 = 531.
        return (w - (2 * sideOffset) - itemOffset) / 2;
    }

    /**
     * 大项高度
     * 
     * @param context
     * @return
     */
    public static int getItemHeightLarge(final Context context) {
        int itemWidth = getItemWidth(context);
        // Integer arithmetic truncates: a width of 531 gives 6903 / 14 = 493.
        return itemWidth * 13 / 14;
    }

    /**
     * 小项高度
     * 
     * @param context
     * @return
     */
    public static int getItemHeightSmall(final Context context) {
        int itemWidth = getItemWidth(context);
        // A width of 531 gives 3717 / 13 = 285 after truncation.
        return itemWidth * 7 / 13;
    }

}
