/*
 * Mutable record for one pending update of an installed game. It serves both as server data (URL,
 * flag, version, sizes) and as live download progress. The three progress fields are volatile, so
 * a downloading thread can write them while another thread reads them without extra locking. No
 * other synchronisation is done here.
 */
package cn.mibetia.gamecenter.model;

import java.io.Serializable;

/**
 * 一个已安装游戏的更新
 * <br>
 * updateflag 为 1 时是增量包（下载到 patchPath），否则是整包（下载到 apkPath）。
 * 状态同 DownloadTask：0 下载中，1 暂停或失败，2 已下载，3 已安装。
 */
public class UpdateItem implements Serializable {
	private int gameid;
	private String packagename;
	private String updateurl;
	/**
	 * Read back through getUpdateType; there is no getter named after the field.
	 */
	private int updateflag;
	private String gameversion;
	private double size;
	private double oldsize;
	private String appName;
	private String apkPath;
	private String patchPath;
	/**
	 * Byte counts. Volatile makes each value visible across threads, but reading downloadedSize
	 * and then totalSize can still return values written at different moments.
	 */
	private volatile long totalSize;
	private volatile long downloadedSize;
	/**
	 * Starts at 1, so a freshly built item counts as paused or failed until a download sets it to
	 * 0.
	 */
	private volatile int state = 1;

	public int getGameid() {
		return gameid;
	}

	public void setGameid(int gameid) {
		this.gameid = gameid;
	}

	public String getPackagename() {
		return packagename;
	}

	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}

	/**
	 * Returns the updateurl field; the getter and the setter have different names.
	 */
	public String getUrl() {
		return updateurl;
	}

	public void setUpdateurl(String updateurl) {
		this.updateurl = updateurl;
	}

	public int getUpdateType() {
		return updateflag;
	}

	public void setUpdateflag(int updateflag) {
		this.updateflag = updateflag;
	}

	public String getGameversion() {
		return gameversion;
	}

	public void setGameversion(String gameversion) {
		this.gameversion = gameversion;
	}

	public double getSize() {
		return size;
	}

	public void setSize(double size) {
		this.size = size;
	}

	public double getOldsize() {
		return oldsize;
	}

	public void setOldsize(double oldsize) {
		this.oldsize = oldsize;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getApkPath() {
		return apkPath;
	}

	public void setApkPath(String apkPath) {
		this.apkPath = apkPath;
	}

	public String getPatchPath() {
		return patchPath;
	}

	public void setPatchPath(String patchPath) {
		this.patchPath = patchPath;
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
}
