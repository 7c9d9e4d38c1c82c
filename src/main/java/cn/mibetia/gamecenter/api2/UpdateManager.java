/*
 * Keeps a process-wide view of installed third-party apps and of the last update check.
 * getLocalApps scans the package manager once and keeps the result for the rest of the process.
 * getUpdateList reads the cached UpdateResponse from DataCache and fills in each item's apk path,
 * patch path and display name the first time it is seen.
 */
package cn.mibetia.gamecenter.api2;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.mibetia.gamecenter.model.UpdateItem;
import cn.mibetia.gamecenter.response.UpdateResponse;
import cn.mibetia.gamecenter.util.ApkParser.ApkInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 已安装游戏的更新管理
 */
public class UpdateManager {

	private static UpdateManager instance;
	private Context context;
	/**
	 * 第一次读取后不变：DataCache 的 packetid 列表按它的顺序排列
	 */
	private Map<String, ApkInfo> localApps;

	private UpdateManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized UpdateManager getInstance(Context context) {
		if (instance == null) {
			instance = new UpdateManager(context);
		}
		return instance;
	}

	/**
	 * 已安装的非系统应用（本应用除外），按包名，path 为安装包路径
	 */
	public synchronized Map<String, ApkInfo> getLocalApps() {
		// Built once under the lock; apps installed or removed later are not seen, and the
		// LinkedHashMap keeps the package manager's order.
		if (localApps == null) {
			localApps = new LinkedHashMap<String, ApkInfo>();
			List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
			for (PackageInfo pi : packages) {
				ApplicationInfo ai = pi.applicationInfo;
				// Skips entries without ApplicationInfo, system apps and this app itself.
				if (ai == null || (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0
						|| pi.packageName.equals(context.getPackageName())) {
					continue;
				}
				ApkInfo info = new ApkInfo();
				info.packageName = pi.packageName;
				info.versionName = pi.versionName;
				info.path = ai.sourceDir;
				localApps.put(pi.packageName, info);
			}
		}
		return localApps;
	}

	/**
	 * 最近一次检查得到的更新列表（没有时为空列表），补上各项的应用名和下载路径
	 */
	public List<UpdateItem> getUpdateList(Context ctx) {
		UpdateResponse response = DataCache.getInstance().getGameUpdate(ctx);
		if (response == null || response.getUpdateList() == null) {
			return new ArrayList<UpdateItem>();
		}
		List<UpdateItem> list = response.getUpdateList();
		String dir = FilePaths.getTempDirPath(ctx);
		PackageManager pm = ctx.getPackageManager();
		for (UpdateItem item : list) {
			// Only items without an apk path are filled, so paths set earlier stay. Example:
			// package com.example.game at version 1.2 gets dir/com.example.game_1.2.apk and
			// dir/com.example.game_1.2.patch.
			if (item.getApkPath() == null) {
				String name = dir + "/" + item.getPackagename() + "_" + item.getGameversion();
				item.setApkPath(name + ".apk");
				item.setPatchPath(name + ".patch");
				try {
					item.setAppName(pm.getApplicationLabel(
							pm.getApplicationInfo(item.getPackagename(), 0)).toString());
				} catch (PackageManager.NameNotFoundException e) {
					// Not installed: the package name serves as the label.
					item.setAppName(item.getPackagename());
				}
			}
		}
		return list;
	}

	/**
	 * Returns exactly what getUpdateList returns.
	 */
	public List<UpdateItem> getUpdates(Context ctx) {
		return getUpdateList(ctx);
	}
}
