/*
 * Runs app downloads and update downloads on one shared thread pool and tracks each DownloadThread
 * in one of two static maps, keyed by DownloadTask or UpdateItem. The start methods skip a key
 * whose thread is alive, rebuild the pool if it was shut down, register a new thread and submit
 * it. Pause and remove take the entry out, clear the thread's running flag and drop it from the
 * pool queue. stopDownload flags every tracked download and shuts the pool down. Public instance
 * methods synchronize on the singleton.
 */
package cn.mibetia.gamecenter.download;

import android.content.Context;

import cn.mibetia.gamecenter.api2.FilePaths;
import cn.mibetia.gamecenter.model.DownloadTask;
import cn.mibetia.gamecenter.model.UpdateItem;
import cn.mibetia.gamecenter.http.HttpUtils;
import cn.mibetia.gamecenter.util.Logger;
import cn.mibetia.gamecenter.util.StorageUtil;
import cn.mibetia.gamecenter.util.StringUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager {
	private static final String TAG = DownloadManager.class.getSimpleName();
	public static final String APK_SUFFIX = ".apk";
	private static DownloadManager instance;

	public static final int BYTE_SIZE = 8192;// 2^13=8k

	protected ThreadPoolExecutor executor;
	/**
	 * Static, but assigned in the constructor, so it exists only after getInstance has run once.
	 */
	private static Map<DownloadTask, DownloadThread> downloadTasks;
	private static Map<UpdateItem, DownloadThread> updateTasks;

	private DownloadManager() {
		// Pool size is cores*3+2: with 4 cores that gives 14 threads and a queue of 14*5 = 70
		// waiting tasks.
		int bestpoolsize =  Runtime.getRuntime().availableProcessors()*3+2;		//根据当前系统硬件信息计算线程池数
		executor = new ThreadPoolExecutor(bestpoolsize, bestpoolsize, 1, TimeUnit.SECONDS,
										new ArrayBlockingQueue<Runnable>(bestpoolsize*5));
		// With DiscardPolicy, a task submitted while all threads are busy and the queue is full is
		// dropped silently, without an exception.
		executor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy()); // 超出最大线程后丢弃事件
		
		downloadTasks = new HashMap<DownloadTask, DownloadThread>();
		updateTasks = new HashMap<UpdateItem, DownloadThread>();
	}

	public static synchronized DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	/**
	 * 开启新任务
	 */
	public synchronized void startDownload(DownloadTask downLoad, Context context) {
		Logger.debug(TAG, "开启新任务");

		DownloadThread task = downloadTasks.get(downLoad);

		// HashMap lookup means DownloadTask's equals and hashCode decide what counts as the same
		// download.
		if (task != null) {
			if (task.isAlive()) {
				return; // 开启的任务正在进行继续本次请求直接返回
			} else {
				downloadTasks.remove(downLoad); // 如果任务已执行完毕，可能正在移除
			}
		}
		
		// A pool that stopDownload has shut down accepts no work, so a new one is built with the
		// same sizing.
		if (executor.isShutdown()) {										//如果线程池被杀死了，executor不能在执行新进程，必须重新开启
			Logger.debug(TAG, "上一次终止任务，重新开启线程池");
			int bestpoolsize =  Runtime.getRuntime().availableProcessors()*3+2;		//根据当前系统硬件信息计算线程池数
			executor = new ThreadPoolExecutor(bestpoolsize, bestpoolsize, 1, TimeUnit.SECONDS,
											new ArrayBlockingQueue<Runnable>(bestpoolsize*5));
			executor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy()); // 超出最大线程后丢弃事件
		}
		
		DownloadThread newtask = new DownloadThread(downLoad, context, true);
		// Registered before execute and counted alive from creation; a thread discarded by a full
		// pool stays in the map until pauseDownload or removeDownload drops it.
		downloadTasks.put(downLoad, newtask);

		executor.execute(newtask);
	}
	
	public synchronized void startUpdate(UpdateItem updateitem, Context context) {
		Logger.debug(TAG, "开启新任务");

		DownloadThread task = updateTasks.get(updateitem);

		if (task != null) {
			if (task.isAlive()) {
				return; // 开启的任务正在进行继续本次请求直接返回
			} else {
				updateTasks.remove(updateitem); // 如果任务已执行完毕，可能正在移除
			}
		}
		
		if (executor.isShutdown()) {										//如果线程池被杀死了，executor不能在执行新进程，必须重新开启
			Logger.debug(TAG, "上一次终止任务，重新开启线程池");
			int bestpoolsize =  Runtime.getRuntime().availableProcessors()*3+2;		//根据当前系统硬件信息计算线程池数
			executor = new ThreadPoolExecutor(bestpoolsize, bestpoolsize, 1, TimeUnit.SECONDS,
											new ArrayBlockingQueue<Runnable>(bestpoolsize*5));
			executor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy()); // 超出最大线程后丢弃事件
		}
		
		DownloadThread newtask = new DownloadThread(updateitem, context, true);
		updateTasks.put(updateitem, newtask);

		executor.execute(newtask);
	}

	/**
	 * 移除更新任务
	 */
	public synchronized void removeUpdate(UpdateItem updateitem) {
		DownloadThread taskRun;
		if (!updateTasks.isEmpty()) { // 任务不为空时才能停止
			taskRun = updateTasks.remove(updateitem);

			if (taskRun != null) {
				Logger.error(TAG, "任务已移除:appName" + updateitem.getAppName() + "任务数：" + updateTasks.size());
				taskRun.setRunning(false);
				updateTasks.remove(taskRun);
				// executor.remove only takes out a thread still waiting in the queue; a thread
				// already running stops only through its running flag.
				executor.remove(taskRun);
			}
		}
	}
	
	/**
	 * 移除下载任务
	 */
	public synchronized void removeDownload(DownloadTask downLoad) {
		DownloadThread taskRun;
		if (!downloadTasks.isEmpty()) { // 任务不为空时才能停止
			taskRun = downloadTasks.remove(downLoad);

			if (taskRun != null) {
				Logger.error(TAG, "任务已移除:appName" + downLoad.getName() + "任务数：" + downloadTasks.size());
				taskRun.setRunning(false);
				downloadTasks.remove(taskRun);
				executor.remove(taskRun);
			}
		}
	}

	/**
	 * 暂停更新任务
	 */
	public synchronized void pauseUpdate(UpdateItem updateitem) {
		if (updateitem == null) {
			Logger.debug(TAG, "pauseTask 任务为空");
			return;
		}
		DownloadThread taskRun;

		// Unlike removeUpdate there is no empty-map check; a key that is not present is simply
		// ignored.
		taskRun = updateTasks.remove(updateitem);

		if (taskRun != null) {
			Logger.debug(TAG, "pauseTask 进入");
			taskRun.setRunning(false);
			executor.remove(taskRun);
		}
	}

	/**
	 * 暂停下载任务
	 */
	public synchronized void pauseDownload(DownloadTask downLoad) {
		if (downLoad == null) {
			Logger.debug(TAG, "pauseTask 任务为空");
			return;
		}
		DownloadThread taskRun;

		taskRun = downloadTasks.remove(downLoad);

		if (taskRun != null) {
			Logger.debug(TAG, "pauseTask 进入");
			taskRun.setRunning(false);
			executor.remove(taskRun);
		}
	}

	/**
	 * 停止所有下载任务并关闭线程池
	 */
	public synchronized List<Runnable> stopDownload(DownloadTask downLoad) {
		// The given task is dropped first, then every remaining tracked download is flagged;
		// update threads run on the same pool, so the shutdown reaches them too.
		pauseDownload(downLoad);

		Collection<DownloadThread> tasks = downloadTasks.values();
		Iterator<DownloadThread> taskIt = tasks.iterator();
		DownloadThread task;
		while (taskIt.hasNext()) {
			task = taskIt.next();
			Logger.debug(TAG, "stopTask 遍历" + task.isRunning());
			task.setRunning(false);
		}
		// shutdown refuses new submissions and awaitTermination waits up to one second; if that
		// wait is interrupted, shutdownNow runs at once.
		executor.shutdown();
		try {
			executor.awaitTermination(1, TimeUnit.SECONDS); // 等待一秒，不行就强制结束
		} catch (InterruptedException e) {
			executor.shutdownNow();
			e.printStackTrace();
		}

		if (downloadTasks != null) {
			downloadTasks.clear();
		}

		// The final shutdownNow interrupts threads still running and returns the tasks that never
		// started.
		return executor.shutdownNow(); // 返回等待的队列
	}

	/**
	 * 取下载文件名
	 */
	public static String getDownloadFileName(DownloadTask downLoad) {
		String url = downLoad.getDownloadUrl();
		String name = null;
		// The result is null when StringUtils reports the URL empty.
		if (StringUtils.isEmpty(url)) {
			Logger.warn(TAG, "下载地址为空");
		} else {
			name = getFileNameFromUrl(url);
		}
		return name;
	}

	/**
	 * 通过地址获取文件名
	 */
	public static String getFileNameFromUrl(String url) {
		// Takes the text after the last slash and ensures a single .apk ending: ".../a/game.apk"
		// and ".../a/game" both give "game.apk"; with no slash, the whole string is used.
		String fileName = url.substring(url.lastIndexOf("/") + 1);
		if (fileName.endsWith(APK_SUFFIX)) {

			fileName = fileName.substring(0, fileName.length() - APK_SUFFIX.length());
			Logger.debug(TAG, "截取名字=" + fileName);
		}
		fileName += APK_SUFFIX;
		Logger.debug(TAG, "最终文件名=" + fileName);
		return fileName;
	}

	/**
	 * 创建下载目录
	 */
	public static boolean createApkDownloadDir(final Context context) {
		// True only when external storage is available and the apk folder either exists or mkdirs
		// succeeds.
		boolean dirReady = false;
		if (StorageUtil.isExternalStorageAvailable()) {
			File directory = new File(FilePaths.getApkDirPath(context));
			if (!directory.exists()) {
				dirReady = directory.mkdirs();
			} else {
				dirReady = true;
			}
		} else {
			dirReady = false;
		}
		return dirReady;
	}
	
	/**
	 * 创建更新目录
	 */
	public static boolean createApkUpdateDir(final Context context) {
		boolean dirReady = false;
		if (StorageUtil.isExternalStorageAvailable()) {
			// Creates FilePaths' temp directory, using the same readiness rule as
			// createApkDownloadDir.
			File directory = new File(FilePaths.getTempDirPath(context));
			if (!directory.exists()) {
				dirReady = directory.mkdirs();
			} else {
				dirReady = true;
			}
		} else {
			dirReady = false;
		}
		return dirReady;
	}

	/**
	 * 获取远程文件大小，地址无效时返回-2
	 */
	public static long getRemoteFileSize(String url) {
		// Stays -2 when the URL cannot be parsed; otherwise HttpUtils.getContentLength's value is
		// returned unchanged.
		long contentLegth = -2;
		try {
			URL u = new URL(url);
			contentLegth = HttpUtils.getContentLength(u);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return contentLegth;
	}
}
