/*
 * Builds local paths under StorageUtil's root folder for images, APKs, temporary download files
 * and logs, joining each part with "/" and a folder name from GameCenterSdk.
 */
package cn.mibetia.gamecenter.api2;

import android.content.Context;

import cn.mibetia.gamecenter.config.GameCenterSdk;
import cn.mibetia.gamecenter.util.Md5Util;
import cn.mibetia.gamecenter.util.StorageUtil;

/**
 * sdk文件路径配置
 * 
 */
public class FilePaths {

    /**
     * 获取图片保存到本地的路径
     * 
     * @param ctx
     * @param dir
     *            保存图片的文件夹名称
     * @param src
     *            图片的URL地址
     * @return 本地图片文件的存放路径
     */
    public static String getImagePath(final Context ctx, final String dir,
            final String src) {
        // The md5 of the URL is the file name, so the same URL always maps to the same file and
        // URL characters never reach the path; with dir "icons" the result is
        // root/icons/<md5>.png, always with a .png ending.
        String filename = Md5Util.md5(src);
        return StorageUtil.getRootPath(ctx) + "/" + dir + "/"
                + filename + ".png";
    }

    /**
     * apk文件保存到本地的路径
     * 
     * @param ctx
     * @return
     */
    public static String getApkDirPath(final Context ctx) {
        return StorageUtil.getRootPath(ctx) + "/" + GameCenterSdk.APK_DIR;
    }

    /**
     * 下载的临时文件存放的文件夹路径
     * 
     * @param ctx
     * @return
     */
    public static String getTempDirPath(final Context ctx) {
        // The temp folder resolves to GameCenterSdk.UPDATE_DIR.
        return StorageUtil.getRootPath(ctx) + "/" + GameCenterSdk.UPDATE_DIR;
    }

    public static String getLogDirPath(final Context ctx) {
        // The log folder resolves to GameCenterSdk.TEMP_DIR.
        return StorageUtil.getRootPath(ctx) + "/" + GameCenterSdk.TEMP_DIR;
    }

}
