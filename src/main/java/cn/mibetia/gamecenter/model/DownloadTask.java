/*
 * Holds one apk download: URL, ids, package name, save path, sizes, state and optional parsed apk
 * info. A task can be rebuilt from the comma-separated string made by toSaveString; text fields
 * there are URL-encoded so they cannot break the split. A restored task keeps the default state 1.
 * Several accessor pairs are aliases: url backs getUrl and getDownloadUrl, apkPath backs the save,
 * file and apk paths, and state backs getStatus.
 */
package cn.mibetia.gamecenter.model;

import android.content.Context;

import cn.mibetia.gamecenter.api2.FilePaths;
import cn.mibetia.gamecenter.download.DownloadManager;
import cn.mibetia.gamecenter.util.ApkParser.ApkInfo;
import cn.mibetia.gamecenter.util.StringUtils;

import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * 一个apk下载任务
 * <br>
 * 状态：0 下载中，1 暂停或失败，2 已下载，3 已安装。保存路径、文件路径和apk路径是同一个值；
 * 未指定时为apk目录下由下载地址得到的文件名。任务按对象比较（DownloadManager以它为键）。
 */
public class DownloadTask implements Serializable {

	/**
	 * URLEncoder turns commas into %2C, so encoded fields never contain the separator.
	 */
	private static final String FIELD_SEPARATOR = ",";

	private String url;
	private String name;
	private int gameId;
	private int sourceId;
	private int downId;
	private String packageName;
	private String apkDir;
	private String apkPath;
	/**
	 * The sizes and state are volatile so progress written by one thread is seen by threads
	 * reading it.
	 */
	private volatile long totalSize;
	private volatile long downloadedSize;
	/**
	 * New and restored tasks start at 1, which the screens treat as "continue" and enqueue on
	 * click.
	 */
	private volatile int state = 1;
	private boolean persistent;
	private ApkInfo apkInfo;

	/**
	 * @param persistent 未完成时是否保存，下次启动时恢复
	 */
	public DownloadTask(Context context, boolean persistent) {
		// apkDir is set only here and in the copy constructor; restored tasks rely on the saved
		// path instead.
		this.apkDir = FilePaths.getApkDirPath(context);
		this.persistent = persistent;
	}

	/**
	 * 由 toSaveString 保存的内容恢复任务（暂停状态）
	 */
	public DownloadTask(String saved) {
		// The limit -1 keeps empty fields, so an empty name or package still leaves nine entries.
		// A string with fewer fields throws ArrayIndexOutOfBoundsException, and a non-numeric id
		// or size throws NumberFormatException.
		String[] f = saved.split(FIELD_SEPARATOR, -1);
		url = decode(f[0]);
		name = decode(f[1]);
		gameId = Integer.parseInt(f[2]);
		sourceId = Integer.parseInt(f[3]);
		downId = Integer.parseInt(f[4]);
		packageName = decode(f[5]);
		apkPath = decode(f[6]);
		totalSize = Long.parseLong(f[7]);
		downloadedSize = Long.parseLong(f[8]);
		persistent = true;
	}

	/**
	 * A shallow copy: apkInfo is the same object in both tasks.
	 */
	public DownloadTask(DownloadTask copy) {
		url = copy.url;
		name = copy.name;
		gameId = copy.gameId;
		sourceId = copy.sourceId;
		downId = copy.downId;
		packageName = copy.packageName;
		apkDir = copy.apkDir;
		apkPath = copy.apkPath;
		totalSize = copy.totalSize;
		downloadedSize = copy.downloadedSize;
		state = copy.state;
		persistent = copy.persistent;
		apkInfo = copy.apkInfo;
	}

	/**
	 * 保存用的字符串，字段用逗号分隔（不含分号）
	 */
	public String toSaveString() {
		// Writes getSavePath rather than the raw field, so a path derived from the URL is stored
		// and comes back as an explicit path. Example:
		// "http%3A%2F%2Fh%2Fa.apk,Game,5,2,0,com.x,%2Fd%2Fa.apk,1000,400".
		return encode(url) + FIELD_SEPARATOR + encode(name) + FIELD_SEPARATOR + gameId
				+ FIELD_SEPARATOR + sourceId + FIELD_SEPARATOR + downId + FIELD_SEPARATOR
				+ encode(packageName) + FIELD_SEPARATOR + encode(getSavePath()) + FIELD_SEPARATOR
				+ totalSize + FIELD_SEPARATOR + downloadedSize;
	}

	private static String encode(String s) {
		try {
			// null becomes "" here and decode turns "" back into null, so null fields survive a
			// round trip; an empty string also comes back as null.
			return s == null ? "" : URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static String decode(String s) {
		try {
			return s.length() == 0 ? null : URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	public String getUrl() {
		return url;
	}

	public String getDownloadUrl() {
		return url;
	}

	public void setDownloadUrl(String url) {
		this.url = url;
	}

	/**
	 * An explicit path wins; otherwise the path is apkDir plus the file name from the URL, and
	 * null when either the URL or apkDir is missing.
	 */
	public String getSavePath() {
		if (!StringUtils.isEmpty(apkPath)) {
			return apkPath;
		}
		if (StringUtils.isEmpty(url) || apkDir == null) {
			return null;
		}
		return apkDir + "/" + DownloadManager.getFileNameFromUrl(url);
	}

	public String getFilePath() {
		return getSavePath();
	}

	public void setFilePath(String path) {
		this.apkPath = path;
	}

	public String getApkPath() {
		return getSavePath();
	}

	public void setApkPath(String path) {
		this.apkPath = path;
	}

	/**
	 * True when either an explicit path or a URL together with apkDir is present.
	 */
	public boolean hasApkPath() {
		return !StringUtils.isEmpty(getSavePath());
	}

	public ApkInfo getApkFile() {
		return apkInfo;
	}

	public ApkInfo getApkInfo() {
		return apkInfo;
	}

	public void setApkInfo(ApkInfo apkInfo) {
		this.apkInfo = apkInfo;
	}

	/**
	 * 已完成的文件：总大小和已下载大小都是文件大小
	 */
	public void setFileSize(long size) {
		// Equal sizes make the progress read 100%.
		this.totalSize = size;
		this.downloadedSize = size;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public long getDownloadedSize() {
		return downloadedSize;
	}

	public void setDownloadedSize(long downloadedSize) {
		this.downloadedSize = downloadedSize;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getStatus() {
		return state;
	}

	public void setStatus(int status) {
		this.state = status;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getGameId() {
		return gameId;
	}

	public void setGameId(int gameId) {
		this.gameId = gameId;
	}

	public int getSourceId() {
		return sourceId;
	}

	public void setSourceId(int sourceId) {
		this.sourceId = sourceId;
	}

	public int getDownId() {
		return downId;
	}

	public void setDownId(int downId) {
		this.downId = downId;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public boolean isPersistent() {
		return persistent;
	}
}
