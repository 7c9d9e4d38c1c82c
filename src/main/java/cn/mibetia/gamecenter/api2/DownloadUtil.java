/*
 * Thin static helpers over ApkParser and the shared DownloadManager for installing, uninstalling
 * and starting downloads of a DownloadTask. Each helper ignores a null task, and uninstall reports
 * false in that case.
 */
package cn.mibetia.gamecenter.api2;

import android.content.Context;

import cn.mibetia.gamecenter.download.DownloadManager;
import cn.mibetia.gamecenter.model.DownloadTask;
import cn.mibetia.gamecenter.util.ApkParser;
import cn.mibetia.gamecenter.util.ApkParser.ApkInfo;

public class DownloadUtil {

	/**
	 * 安装下载好的apk
	 */
	public static void installApk(Context context, DownloadTask download) {
		if (download == null) {
			return;
		}
		ApkParser.installApk(context, download.getApkPath());
	}

	/**
	 * 卸载应用
	 */
	public static boolean uninstallPackage(Context context, DownloadTask download) {
		if (download == null){
			return false;
		}
		boolean result = false;
		// Parses the APK only once and keeps the result on the task for later calls.
		if (download.getApkInfo() == null) {
			ApkInfo apkinfo = ApkParser.getApkInfo(context, download.getApkPath());
			download.setApkInfo(apkinfo);
		}
		// Returns true when the package is installed and an uninstall was requested. It does not
		// report whether the user actually completed the uninstall.
		if (ApkParser.isInstalled(context, download.getApkInfo().packageName)) {
			ApkParser.uninstall(context, download.getApkInfo().packageName);
			result = true;
		}
		return result;
	}
	
	public static void enqueueDownload(Context context, DownloadTask download) {
		if (download == null) {
			return;
		}
		// Starts the task through the shared DownloadManager.
		DownloadManager.getInstance().startDownload(download, context);
	}
	
	/**
	 * Behaves the same as enqueueDownload.
	 */
	public static void enqueueDownloadWithContext(Context context, DownloadTask download) {
		if (download == null) {
			return;
		}
		DownloadManager.getInstance().startDownload(download , context);
	}
}
