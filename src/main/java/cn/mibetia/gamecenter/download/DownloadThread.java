/*
 * Downloads either a game APK (a DownloadTask) or an update package (an UpdateItem) over HTTP,
 * resumes from a partial local file with a byte-range request, and reports every state change as a
 * broadcast. The constructor used fixes taskType, and run() sends control to downloadFile or
 * downloadUpdate to match. Both methods copy the response into a RandomAccessFile while a helper
 * thread broadcasts progress once a second. Both the copy loop and the helper stop when running
 * goes false. A finished game download is renamed from its temporary file, reported to the server
 * and passed to checkInstalled, while a finished update goes to UpdateNotifier.
 */
package cn.mibetia.gamecenter.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.mibetia.gamecenter.api.ResultCallback;
import cn.mibetia.gamecenter.api2.ApiRequests;
import cn.mibetia.gamecenter.api2.DownloadUtil;
import cn.mibetia.gamecenter.api2.UpdateNotifier;
import cn.mibetia.gamecenter.config.GameCenterSdk;
import cn.mibetia.gamecenter.model.DownloadTask;
import cn.mibetia.gamecenter.model.UpdateItem;
import cn.mibetia.gamecenter.response.BaseResponse;
import cn.mibetia.gamecenter.util.ApkParser;
import cn.mibetia.gamecenter.util.Logger;
import cn.mibetia.gamecenter.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 游戏下载线程任务处理
 * <br>
 * 下载的进度会以广播实时发送出去
 */
public class DownloadThread implements Runnable {
    
    /**
     * Milliseconds passed to HttpURLConnection. READ_TIMEOUT bounds each single read, so a server
     * that stalls for 25 seconds ends the copy loop with an exception, and the download is
     * reported as stopped.
     */
    public static final int CONNECT_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 25000;
    private static final String TAG = DownloadThread.class.getSimpleName();
    private DownloadTask downloadInfo;
    private Context context;
    /**
     * Volatile because setRunning writes it from another thread while the copy loop and the
     * progress thread read it. Clearing it is the only way to stop a transfer part way through.
     */
    private volatile boolean running;
    /**
     * Set once a download method reaches the stage where it reports the outcome itself. setRunning
     * reads it so that a stop does not produce a second STOPPED broadcast. Shown code never sets
     * it back to false.
     */
    private boolean downloading = false;
    // true from creation, while the pool still holds the task, until run() ends
    private volatile boolean threadAlive = true;
    /**
     * Set by the constructor. It decides whether downloadInfo or updateItem is the live task
     * object; the other one stays null.
     */
    private TaskType taskType;
    /**
     * Count of bytes held in the local file so far. It is copied into the task object after every
     * chunk, so the progress broadcasts carry the current figure.
     */
    private long downloadedSize;
    /**
     * A new thread is created for each transfer, just before the copy loop. Every exit path after
     * the loop interrupts it, which ends its sleep and makes it return.
     */
    private Thread progressThread;
    private UpdateItem updateItem;
    /**
     * Broadcasts MSG_PROGRESS about once a second while running stays true. It holds the lock of
     * the current task object during the sleep and the send. An interrupt during the sleep is the
     * normal way it ends once the copy loop has finished.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            while (running) {
                if (taskType == TaskType.downloadTask) {
                    synchronized (downloadInfo) {
                        try {
                            Thread.sleep(1000);
                            sendProgress(DownloadMessages.MSG_PROGRESS);
                        } catch (InterruptedException e) {
                            Logger.d(TAG, "InterruptedException");
                            return;
                        }
                    }
                } else {
                    synchronized (updateItem) {
                        try {
                            Thread.sleep(1000);
                            sendProgress(DownloadMessages.MSG_PROGRESS);
                        } catch (InterruptedException e) {
                            Logger.d(TAG, "InterruptedException");
                            return;
                        }
                    }
                }
            }
        }
    };

    /**
     * 创建一个下载线程
     * @param downloadinfo 待下载的信息
     * @param context 上下文,用来发送广播
     * @param running 任务正在运行
     */
    public DownloadThread(DownloadTask downloadinfo, Context context, boolean running) {
        // Used for game downloads. updateItem stays null, so every later branch must test taskType
        // before touching either object.
        this.downloadInfo = downloadinfo;
        this.context = context;
        this.running = running;
        this.taskType = TaskType.downloadTask;
    }
    
    /**
     * 创建一个下载线程
     * @param updateinfo 待下载的更新信息
     * @param context 上下文,用来发送广播
     * @param running 任务正在运行
     */
    public DownloadThread(UpdateItem updateinfo, Context context, boolean running) {
        // Used for update downloads. downloadInfo stays null, so checkInstalled and reportDownload
        // are never reached on this path.
        this.updateItem = updateinfo;
        this.context = context;
        this.running = running;
        this.taskType = TaskType.updateTask;
    }

    /**
     * @return the running
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * @param running the running to set
     */
    public void setRunning(boolean running) {
        // Before the transfer stage, downloading is false and no copy loop will see the flag. In
        // that case this method sets state 1 and broadcasts MSG_STOPPED itself. Once downloading
        // is true, it only clears the flag, and the download method reports the stop when its loop
        // ends.
        this.running = running;
        if (!this.running && !this.downloading) {
            if (taskType == TaskType.downloadTask) {
                downloadInfo.setState(1);
            } else {
                updateItem.setState(1);
            }
            sendProgress(DownloadMessages.MSG_STOPPED);
        }
    }

    /**
     * 线程是否存活
     * @return 存活返回true,否则返回false
     */
    public boolean isAlive() {
        // Reports the threadAlive flag, not Thread.isAlive. It turns false only after run() has
        // returned from the chosen download method.
        return this.threadAlive;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        threadAlive = true;
        // Only the task type chosen at construction is handled; there is no fallback to the other
        // kind.
        if (taskType == TaskType.downloadTask) {
            this.downloadFile();
        } else {
            this.downloadUpdate();
        }
        threadAlive = false;
    }

    /**
     * 下载网络文件并发送进度
     */
    public synchronized void downloadFile() {
        // Flow: broadcast state 0, check the save path and directory, ask the server for the size,
        // finish at once if a complete APK exists, otherwise resume into a temporary file and
        // rename it on completion. Returns before the transfer stage send nothing beyond the first
        // progress broadcast. Failures after it end in state 1 with MSG_STOPPED.
        InputStream is = null;
        RandomAccessFile savedFile = null;
        File apkFile, downloadFile;
        long localSize, netSize;
        try {
            downloadInfo.setState(0);
            sendProgress(DownloadMessages.MSG_PROGRESS);
            String apkUrl = downloadInfo.getUrl();
            // 1.首先判断sd卡是否可用
            if (StringUtils.isEmpty(downloadInfo.getSavePath())) {
                // An empty save path ends the attempt with state still 0 and no further broadcast.
                return;
            } else {
                boolean isCreateSuccess = DownloadManager.createApkDownloadDir(context);
                if (!isCreateSuccess) {
                    Logger.f(TAG, "获取下载目录出错,请检查是否存在SD卡,或是否有读写权限");
                    return;
                }
                apkFile = new File(downloadInfo.getSavePath());
                downloadInfo.setFilePath(apkFile.getPath());
                // downloadFile为下载中的临时文件,下载完成后重命名为apkFile
                downloadFile = new File(downloadInfo.getSavePath() + GameCenterSdk.ENCRYPTED_EXT);
            }

            // 获取下载文件的大小
            netSize = DownloadManager.getRemoteFileSize(apkUrl);
            Logger.e(TAG, "netSize=" + netSize);
            
            // 2.文件存在是先检查降低本地大小与网络大小
            if (apkFile.exists() && netSize > 0) {
                // Example: netSize 5,000,000 and an APK of 5,000,000 bytes means it is finished
                // with no network transfer. An APK of any other length is deleted, and the
                // temporary file is kept so the download resumes from it.
                if (apkFile.length() == netSize) {
                    Logger.e(TAG, "文件已下载完.");
                    // 设置已下载的大小
                    downloadedSize = apkFile.length();
                    downloadInfo.setDownloadedSize(downloadedSize);
                    downloadInfo.setTotalSize(apkFile.length());
                    // 已存在有效的APK文件
                    downloadInfo.setState(2);
                    sendProgress(DownloadMessages.MSG_FINISHED);
                    // 发送APK文件检测事件给安装器做相应的处理
                    checkInstalled();
                    return;
                }
                // 文件已存在,但不完整,删除后重新下载
                apkFile.delete();
            }
            
            // 3.开始创建下载文件
            if (!downloadFile.exists()) {
                // The file was just shown not to exist, so a false result here means creation
                // failed. The method then returns without a broadcast.
                if (!downloadFile.createNewFile()) {
                    //文件创建失败，下载失败
                    return;
                }
            }
            // 获取已下载的文件大小
            localSize = downloadFile.length();
            downloadedSize = localSize;
            
            long totalsize = downloadInfo.getTotalSize();
            // The comparison always ends with totalsize equal to netSize, so the stored total is
            // always replaced by the remote size.
            if (netSize != totalsize) {
                totalsize = netSize;
            }
            downloadInfo.setTotalSize(totalsize);
            
            // 4.从服务器获取输入流
            // 4.1 如果已停止下载，直接返回
            if (!running) {
                return;
            }
            // From here on, setRunning leaves the reporting to this method.
            downloading = true;
            // 4.2 本地已下载大小等于网络大小下载完成否则还在下载
            if (downloadedSize >= totalsize) {
                if (downloadedSize == totalsize) {
                    Logger.e(TAG, "文件已下载完.");
                    downloadInfo.setDownloadedSize(downloadedSize);
                    // 已存在有效的APK文件
                    downloadInfo.setState(2);
                    if (apkFile.exists()) {
                        apkFile.delete();
                    }                    
                    downloadFile.renameTo(apkFile);
                    sendProgress(DownloadMessages.MSG_FINISHED);
                    // 发送APK文件检测事件给安装器做相应的处理
                    checkInstalled();
                    return;
                } else {
                    if (null != progressThread && progressThread.isAlive()) {
                        progressThread.interrupt();
                    }
                    
                    Logger.e(TAG, "下载出错了,文件大小出错");
                    downloadInfo.setDownloadedSize(downloadedSize);
                    downloadInfo.setState(1);
                    sendProgress(DownloadMessages.MSG_STOPPED);
                    return;
                }
            }
            downloadInfo.setDownloadedSize(downloadedSize);
            // 4.3 如果未下载完
            downloadInfo.setState(0);
            sendProgress(DownloadMessages.MSG_PROGRESS);
            Logger.d(TAG, "本地文件大小" + downloadedSize);
            URL url = new URL(apkUrl);
            HttpURLConnection httpUrlConnection = (HttpURLConnection)url.openConnection();
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setConnectTimeout(CONNECT_TIMEOUT); //10000
            httpUrlConnection.setReadTimeout(READ_TIMEOUT); //25000
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            // Asks for the bytes from the local length to the end. Example: localSize 2,000,000
            // sends "bytes=2000000-", and a 206 reply continues at that offset.
            httpUrlConnection.setRequestProperty("RANGE", "bytes=" + localSize + "-");
            httpUrlConnection.connect();
            is = httpUrlConnection.getInputStream();
            if (is == null) {
                Logger.f(TAG, "无法与服务器创建输入流,下载失败");
                return;
            }
            if (httpUrlConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                // the server ignored the range and sends the whole file: write it from the start
                localSize = 0;
                downloadedSize = 0;
            }
            // seek places the writes after the existing bytes on a partial reply, or at offset 0
            // when the server sent the whole file.
            savedFile = new RandomAccessFile(downloadFile, "rw");
            savedFile.seek(localSize);
            // The chunk size comes from DownloadManager.BYTE_SIZE. Each read returns at most this
            // many bytes.
            byte[] buffer = new byte[DownloadManager.BYTE_SIZE];
            int len;
            this.progressThread = new Thread(this.progressRunnable);
            progressThread.start();
            // Each chunk is written before the counter and the task object are updated. running is
            // checked after each write, so a stop takes effect within one buffer or one read
            // timeout.
            while ((len = is.read(buffer)) != -1) {
                savedFile.write(buffer, 0, len);

                downloadedSize = downloadedSize + len;
                downloadInfo.setDownloadedSize(downloadedSize);
                if (!running) {
                    Logger.d(TAG, "下载停止=" + downloadInfo.getName());
                    break;
                }
            }
            try {
                if (null != progressThread && progressThread.isAlive()) {
                    progressThread.interrupt();
                }
                // Example: total 5,000,000 with the loop broken at 3,145,728 gives state 1 and
                // MSG_STOPPED. The next run then sends "bytes=3145728-". Only an exact match
                // renames the file, reports the download and goes on to the install check.
                if (downloadedSize == totalsize) {
                    downloadInfo.setDownloadedSize(downloadedSize);
                    // 已存在有效的APK文件
                    downloadInfo.setState(2);
                    downloadFile.renameTo(apkFile);
                    this.reportDownload();
                    sendProgress(DownloadMessages.MSG_FINISHED);
                    // 发送APK到检测事件给安装器做相应的安装工作
                    checkInstalled();
                    Logger.e(TAG, "下载完成===");
                } else if (this.downloadedSize < totalsize) {
                    Logger.e(TAG, "下载停止了");
                    downloadInfo.setDownloadedSize(downloadedSize);
                    downloadInfo.setState(1);
                    sendProgress(DownloadMessages.MSG_STOPPED);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (null != progressThread && progressThread.isAlive()) {
                    progressThread.interrupt();
                }
                Logger.e(TAG, "下载出错了" + e.getMessage());
                // An exception while finishing marks the total size as -1, alongside the stopped
                // state.
                downloadInfo.setTotalSize(-1);
                downloadInfo.setDownloadedSize(downloadedSize);
                downloadInfo.setState(1);
                sendProgress(DownloadMessages.MSG_STOPPED);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (null != progressThread && progressThread.isAlive()) {
                progressThread.interrupt();
            }
            // If the state is already 2, for example because checkInstalled threw after a finished
            // download, the finished state is kept and no STOPPED broadcast is sent.
            if (downloadInfo.getState() != 2) {
                downloadInfo.setTotalSize(-1);
                Logger.e(TAG, "下载出错了" + e.getMessage());
                downloadInfo.setDownloadedSize(downloadedSize);
                downloadInfo.setState(1);
                sendProgress(DownloadMessages.MSG_STOPPED);
            }
        } finally {
            // Runs on every path, including the early returns, and closes whichever of the stream
            // and the file were opened.
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != savedFile) {
                try {
                    savedFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * 下载网络更新文件并发送进度
     */
    public synchronized void downloadUpdate() {
        // Same resume scheme as downloadFile, with these differences: the bytes go straight into
        // the final path with no temporary file. The local length is read before the remote size
        // is asked for. There is no running check before the transfer. Completion calls
        // UpdateNotifier instead of reportDownload and checkInstalled.
        InputStream is = null;
        RandomAccessFile savedFile = null;
        File downloadFile;
        long localSize, netSize, totalsize;
        try {
            updateItem.setState(0);
            sendProgress(DownloadMessages.MSG_PROGRESS);
            // 1.首先判断sd卡是否可用
            boolean isCreateSuccess = DownloadManager.createApkUpdateDir(context);
            if (!isCreateSuccess) {
                Logger.f(TAG, "获取下载目录出错,请检查是否存在SD卡,或是否有读写权限");
                return;
            }
            String apkUrl = updateItem.getUrl();
            String apkFilePath;
            // An update type of 1 downloads to the patch path; any other value downloads to the
            // full APK path.
            if (updateItem.getUpdateType() == 1) {
                apkFilePath = updateItem.getPatchPath();
            } else {
                apkFilePath = updateItem.getApkPath();
            }
            // An empty target path returns with state 0 after the first broadcast.
            if (StringUtils.isEmpty(apkFilePath)) {
                return;
            }
            downloadFile = new File(apkFilePath);
            
            // 3.开始创建下载文件
            if (!downloadFile.exists()) {
                if (!downloadFile.createNewFile()) {
                    //文件创建失败，下载失败
                    return;
                }
            }
            // 获取已下载的文件大小
            localSize = downloadFile.length();
            downloadedSize = localSize;
            
            totalsize = updateItem.getTotalSize();
            
            // 获取下载文件的大小
            netSize = DownloadManager.getRemoteFileSize(apkUrl);
            Logger.e(TAG, "netSize=" + netSize);
            
            if (netSize != totalsize) {
                totalsize = netSize;
            }
            updateItem.setTotalSize(totalsize);
            // Set before the completeness check. From here on, setRunning(false) takes effect only
            // through the copy loop's check.
            downloading = true;
            // 2.本地已下载大小等于网络大小下载完成否则还在下载
            if (downloadedSize >= totalsize) {
                // An existing file whose length equals the remote size counts as already
                // downloaded, and it is handed to UpdateNotifier without any network transfer.
                if (downloadedSize == totalsize) {
                    Logger.e(TAG, "文件已下载完.");
                    updateItem.setDownloadedSize(downloadedSize);
                    updateItem.setState(2);
                    sendProgress(DownloadMessages.MSG_FINISHED);
                    UpdateNotifier.onUpdateDownloaded(context, updateItem);
                    return;
                } else {
                    if (null != progressThread && progressThread.isAlive()) {
                        progressThread.interrupt();
                    }
                    
                    Logger.e(TAG, "下载出错了,文件大小出错");
                    updateItem.setDownloadedSize(downloadedSize);
                    updateItem.setState(1);
                    sendProgress(DownloadMessages.MSG_STOPPED);
                    return;
                }
            }
            updateItem.setDownloadedSize(downloadedSize);
            // 4.3 如果未下载完
            updateItem.setState(0);
            sendProgress(DownloadMessages.MSG_PROGRESS);
            Logger.d(TAG, "本地文件大小" + downloadedSize);
            URL url = new URL(apkUrl);
            HttpURLConnection httpUrlConnection = (HttpURLConnection)url.openConnection();
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setConnectTimeout(CONNECT_TIMEOUT); //10000
            httpUrlConnection.setReadTimeout(READ_TIMEOUT); //25000
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("RANGE", "bytes=" + localSize + "-");
            httpUrlConnection.connect();
            is = httpUrlConnection.getInputStream();
            if (is == null) {
                Logger.f(TAG, "无法与服务器创建输入流,下载失败");
                return;
            }
            if (httpUrlConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                // the server ignored the range and sends the whole file: write it from the start
                localSize = 0;
                downloadedSize = 0;
            }
            savedFile = new RandomAccessFile(downloadFile, "rw");
            // As in downloadFile, the offset is the local length after a partial reply, or 0 after
            // a full one.
            savedFile.seek(localSize);
            byte[] buffer = new byte[DownloadManager.BYTE_SIZE];
            int len;
            this.progressThread = new Thread(this.progressRunnable);
            progressThread.start();
            while ((len = is.read(buffer)) != -1) {
                savedFile.write(buffer, 0, len);

                downloadedSize = downloadedSize + len;
                updateItem.setDownloadedSize(downloadedSize);
                if (!running) {
                    Logger.d(TAG, "下载停止=" + updateItem.getAppName());
                    break;
                }
            }
            try {
                if (null != progressThread && progressThread.isAlive()) {
                    progressThread.interrupt();
                }
                // Only an exact byte match triggers UpdateNotifier; a shorter count means a stop
                // or an early end of the stream.
                if (downloadedSize == totalsize) {
                    updateItem.setDownloadedSize(downloadedSize);
                    updateItem.setState(2);
                    sendProgress(DownloadMessages.MSG_FINISHED);
                    Logger.e(TAG, "下载完成===");
                    UpdateNotifier.onUpdateDownloaded(context, updateItem);
                } else if (this.downloadedSize < totalsize) {
                    Logger.e(TAG, "下载停止了");
                    updateItem.setDownloadedSize(downloadedSize);
                    updateItem.setState(1);
                    sendProgress(DownloadMessages.MSG_STOPPED);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (null != progressThread && progressThread.isAlive()) {
                    progressThread.interrupt();
                }
                Logger.e(TAG, "下载出错了" + e.getMessage());
                updateItem.setDownloadedSize(downloadedSize);
                updateItem.setState(1);
                sendProgress(DownloadMessages.MSG_STOPPED);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception in the preparation or the transfer ends in state 1 with MSG_STOPPED.
            // Unlike downloadFile, there is no state-2 check here and the total size is left
            // unchanged.
            if (null != progressThread && progressThread.isAlive()) {
                progressThread.interrupt();
            }
            Logger.e(TAG, "下载出错了" + e.getMessage());
            updateItem.setDownloadedSize(downloadedSize);
            updateItem.setState(1);
            sendProgress(DownloadMessages.MSG_STOPPED);
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != savedFile) {
                try {
                    savedFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 发送进度
     * @param code 发送的状态码
     */
    private void sendProgress(int code) {
        // Game broadcasts carry the whole DownloadTask under "downloadobj". Update broadcasts
        // carry only the package name under "updateobj_packagename", so receivers must find the
        // item themselves. Both put the message code under "code".
        if (taskType == TaskType.downloadTask) {
            Intent intent = new Intent();
            intent.setAction("ewan_gamecenter_apk_download_receiver_intent_filter");
            intent.putExtra("code", code);
            intent.putExtra("downloadobj", this.downloadInfo);
            context.sendBroadcast(intent);
        } else {
            Intent intent = new Intent();
            intent.setAction("ewan_gamecenter_apk_update_receiver_intent_filter");
            intent.putExtra("code", code);
            intent.putExtra("updateobj_packagename", this.updateItem.getPackagename());
            context.sendBroadcast(intent);
        }
    }
    
    /**
     * 上报游戏下载次数
     */
    private void reportDownload() {
        // Sent without waiting for the result. Both callbacks are empty, so a failed report has no
        // effect on the download state.
        ApiRequests.reportDownload(context, this.downloadInfo.getGameId(),
                this.downloadInfo.getSourceId(), 1,
                this.downloadInfo.getDownId(), "", new ResultCallback() {

            @Override
            public void onSuccess(BaseResponse response) {
            }

            @Override
            public void onError(int errcode, String errmsg) {
                
            }
        });
    }
    
    /**
     * 下载已完成发送校验已安装的广播
     */
    private void checkInstalled() {
        //send check broadcast    
        ApkParser.ApkInfo apkinfo = ApkParser.getApkInfo(context, this.downloadInfo.getSavePath());
        // Reads the package name and version name from the downloaded APK and compares the version
        // name with the installed package. A match sets state 3 and broadcasts MSG_INSTALLED. A
        // different version, a null PackageInfo or NameNotFoundException hands the task to
        // DownloadUtil.installApk. Example: an APK at "2.1" with "2.0" installed gets installed.
        if (apkinfo != null) {
            PackageInfo packageinfo;
            try {
                packageinfo = context.getApplicationContext().getPackageManager()
                        .getPackageInfo(apkinfo.packageName, 0);
                if (packageinfo != null) {
                    if (apkinfo.versionName.equals(packageinfo.versionName)) {
                        this.downloadInfo.setState(3);
                        sendProgress(DownloadMessages.MSG_INSTALLED);
                        Logger.e(TAG, "应用已安装，无需再安装");
                    } else {
                        DownloadUtil.installApk(context, this.downloadInfo);
                        Logger.e(TAG, "当前已安装的应用和下载的应用不一致，需再安装");
                    }
                } else {
                    DownloadUtil.installApk(context, this.downloadInfo);
                    Logger.e(TAG, "应用未安装，无需再安装1");
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                DownloadUtil.installApk(context, this.downloadInfo);
                Logger.e(TAG, "应用未安装，无需再安装2");
            }
        } else {
            // When the APK cannot be parsed, only a log line is written, and the task keeps
            // whatever state it had.
            Logger.e(TAG, "获取不到当期下载的应用信息");
        }
    }
    
    /**
     * Chooses between the two constructors' task objects and their broadcast actions.
     */
    private static enum TaskType {
        downloadTask,
        updateTask
    }
}
