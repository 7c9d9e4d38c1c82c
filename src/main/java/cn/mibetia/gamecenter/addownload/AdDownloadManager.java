/*
 * Starts or resumes the download of an ad's game through one process-wide instance holding the
 * application context. download checks, in order, for an apk already found for the URL, then an
 * existing task, and only then creates a new persistent task, so repeated calls reuse the same
 * task instead of adding duplicates.
 */
package cn.mibetia.gamecenter.addownload;

import android.content.Context;

import cn.mibetia.gamecenter.api2.DownloadTaskManager;
import cn.mibetia.gamecenter.api2.DownloadUtil;
import cn.mibetia.gamecenter.model.DownloadTask;
import cn.mibetia.gamecenter.open.EWanAdItem;
import cn.mibetia.gamecenter.util.Logger;
import cn.mibetia.gamecenter.util.StringUtils;

/**
 * 广告的游戏下载：已下载的安装，已有任务的继续，否则新建任务（保存，下次启动可恢复）并开始下载
 */
public class AdDownloadManager {

	private static final String TAG = AdDownloadManager.class.getSimpleName();
	private static AdDownloadManager instance;
	private Context context;

	private AdDownloadManager(Context context) {
		// Holds the application context so the singleton does not keep an Activity alive.
		this.context = context.getApplicationContext();
	}

	public static synchronized AdDownloadManager getInstance(Context context) {
		if (instance == null) {
			instance = new AdDownloadManager(context);
		}
		return instance;
	}

	public void download(EWanAdItem item) {
		String url = item.getDownloadurl();
		if (StringUtils.isEmpty(url)) {
			Logger.e(TAG, "下载地址为空");
			return;
		}
		DownloadTaskManager manager = DownloadTaskManager.getInstance(context);
		DownloadTask apk = manager.findApkByUrl(context, url);
		if (apk != null) {
			// A found apk in status 3 is only logged; any other status is installed at once
			// without downloading.
			if (apk.getStatus() == 3) {
				Logger.e(TAG, "游戏已安装:" + item.getName());
			} else {
				DownloadUtil.installApk(context, apk);
			}
			return;
		}
		DownloadTask task = manager.findTaskByUrl(url);
		if (task == null) {
			task = new DownloadTask(context, true);
			task.setDownloadUrl(url);
			task.setName(item.getName());
			task.setGameId(item.getGameid());
			task.setSourceId(item.getMid());
			task.setDownId(item.getDownid());
			task.setPackageName(item.getPackagename());
			// The new task is registered and saved before enqueueing; new and existing tasks both
			// go through enqueueDownloadWithContext.
			manager.addTask(context, task, true);
		}
		DownloadUtil.enqueueDownloadWithContext(context, task);
	}
}
