/*
 * Keeps two lists of DownloadTask: pendingTasks, queued downloads that are saved to and restored
 * from preferences, and apkTasks, APK files already found in the SDK's APK directory. The
 * singleton is built on the first getInstance call, which scans that directory and then reloads
 * saved tasks. getAllTasks and removeTaskAt treat the two lists as one sequence with pending tasks
 * first. Preferences are written only by saveTasks, which addTask calls when asked.
 */
package cn.mibetia.gamecenter.api2;

import android.content.Context;

import cn.mibetia.gamecenter.download.DownloadManager;
import cn.mibetia.gamecenter.model.DownloadTask;
import cn.mibetia.gamecenter.util.ApkParser;
import cn.mibetia.gamecenter.util.ApkParser.ApkInfo;
import cn.mibetia.gamecenter.util.PrefsUtil;
import cn.mibetia.gamecenter.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 任务管理器
 * 
 */
public class DownloadTaskManager {

    /**
     * Joins saved tasks into one string and splits them on load, so a task whose save string
     * contains ";" would come back as two items.
     */
    public final String SEPARATOR = ";";
    /**
     * Preferences key holding the saved pending tasks.
     */
    private final String TASK_INFO_KEY = "ewan_gamecenter_download_task_info";
    /**
     * Null until the first addTask, so every reader checks for null.
     */
    private List<DownloadTask> pendingTasks;
    /**
     * Created in the constructor and never reassigned.
     */
    private List<DownloadTask> apkTasks;
    private static DownloadTaskManager instance;

    /**
     * 获取唯一实例
     */
    public static synchronized DownloadTaskManager getInstance(Context context) {
        // Only the first caller's context is used to build the instance; later contexts are
        // ignored.
        if (instance == null) {
            instance = new DownloadTaskManager(context);
        }
        return instance;
    }

    private DownloadTaskManager(Context ctx) {
        String apkDirPath = FilePaths.getApkDirPath(ctx);
        File apkDir = new File(apkDirPath);
        apkTasks = new ArrayList<DownloadTask>();
        if (apkDir.exists()) {
            // Each file ending in ".apk" is parsed; files that fail to parse are deleted from
            // disk, and the rest become tasks with status 3 when the package is installed and 2
            // otherwise.
            File[] filelist = apkDir.listFiles();
            File file;
            for (int i = 0; i < filelist.length; i++) {
                file = filelist[i];
                if (file.getPath().endsWith(".apk")) {
                    ApkInfo apkinfo = ApkParser.parse(ctx, file.getPath());
                    if (apkinfo != null) {
                        DownloadTask download = new DownloadTask(ctx, false);
                        download.setApkPath(file.getPath());
                        download.setApkInfo(apkinfo);
                        download.setFileSize(file.length());
                        if (ApkParser.isInstalled(ctx, apkinfo.packageName)) {
                            // 已安装
                            download.setStatus(3);
                        } else {
                            // 已下载完成
                            download.setStatus(2);

                        }
                        apkTasks.add(download);
                    } else {
                        file.delete();
                    }
                }
            }
        }
        // Saved pending tasks are reloaded after the directory scan.
        String savetaskinfo = PrefsUtil.getInstance(ctx).getString(
                TASK_INFO_KEY, "");
        if (StringUtils.isEmpty(savetaskinfo)) {
            return;
        }
        String[] savedTasks = savetaskinfo.split(SEPARATOR);
        for (String item : savedTasks) {
            DownloadTask task = new DownloadTask(item);
            // A saved task is restored only when it has an APK path and that file does not exist
            // yet; addTask is called with false so the load does not rewrite preferences.
            if (task.hasApkPath()) {
                File file = new File(task.getApkPath());
                if (!file.exists()) {
                    addTask(ctx, task, false);
                }
            }
        }
    }

    /**
     * Builds the expected path from the APK directory, the platform separator and the file name
     * DownloadManager derives from the URL, then compares it exactly with each APK task's path; a
     * URL whose name is "game.apk" matches "<apkdir>/game.apk".
     */
    public DownloadTask findApkByUrl(Context ctx, String downloadurl) {
        String fileName = DownloadManager.getFileNameFromUrl(downloadurl);
        String apkPath = FilePaths.getApkDirPath(ctx)
                + System.getProperty("file.separator") + fileName;
        if (apkTasks == null || apkTasks.size() <= 0) {
            return null;
        }
        for (DownloadTask item : apkTasks) {
            if (item.getApkFile().path.equals(apkPath)) {
                return item;
            }
        }
        return null;
    }

    /**
     * There is no duplicate check, so adding the same task twice lists it twice.
     */
    public void addTask(Context ctx, DownloadTask item, boolean isSaveTask) {
        if (pendingTasks == null) {
            pendingTasks = new ArrayList<DownloadTask>();
        }
        pendingTasks.add(item);
        if (isSaveTask) {
            saveTasks(ctx);
        }
    }

    /**
     * Membership uses DownloadTask's equals.
     */
    public boolean containsTask(DownloadTask item) {
        return pendingTasks != null && pendingTasks.size() > 0
                && pendingTasks.contains(item);
    }

    /**
     * Returns the live list, or null before any task was added.
     */
    public List<DownloadTask> getTasks() {
        return pendingTasks;
    }

    /**
     * Returns the first pending task whose download URL equals the argument.
     */
    public DownloadTask findTaskByUrl(String downloadUrl) {
        if (pendingTasks != null) {
            for (DownloadTask item : pendingTasks) {
                if (item.getDownloadUrl().equals(downloadUrl)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * 根据游戏id找任务
     * 
     * @param gameid
     * @return DownloadTask
     */
    public DownloadTask findTaskByGameId(long gameid) {
        // Returns the first pending task with this game id, or null.
        if (pendingTasks != null) {
            for (DownloadTask item : pendingTasks) {
                if (item.getGameId() == gameid) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * 删除下载任务
     * 
     * @param download
     */
    public void removeTask(DownloadTask download) {
        // Removal is not saved; preferences keep the task until saveTasks runs.
        if(pendingTasks != null) {
            this.pendingTasks.remove(download);
        }
    }

    /**
     * 删除apk任务
     * 
     * @param download
     */
    public void removeApkTask(DownloadTask download) {
        if (apkTasks != null) {
            this.apkTasks.remove(download);
        }
    }

    /**
     * index counts over the combined order of getAllTasks. Example: with 3 pending and 2 APK
     * tasks, index 4 misses the first branch, newindex becomes 1 and the second APK task is
     * removed.
     */
    public void removeTaskAt(int index) {
        if (pendingTasks != null && pendingTasks.size() > 0
                && index < pendingTasks.size()) {
            pendingTasks.remove(index);
            return;
        }
        if(apkTasks != null && apkTasks.size()>0) {
            if (pendingTasks != null && pendingTasks.size() > 0) {
                int newindex = index - pendingTasks.size();
                apkTasks.remove(newindex);
            } else {
                apkTasks.remove(index);
            }
        }
    }

    /**
     * Returns a new list each call, pending tasks first and APK tasks after; both branches return
     * it.
     */
    public List<DownloadTask> getAllTasks() {
        List<DownloadTask> managerlist = new ArrayList<DownloadTask>();
        if (pendingTasks != null && pendingTasks.size() > 0) {
            for (DownloadTask item : pendingTasks) {
                managerlist.add(item);
            }
        }
        if (apkTasks != null && apkTasks.size() > 0) {
            for (DownloadTask item : apkTasks) {
                managerlist.add(item);
            }
            return managerlist;
        } else {
            return managerlist;
        }
    }

    /**
     * Overwrites the key with each kept task's save string followed by the separator, so two tasks
     * give "a;b;". When every task is filtered out an empty string is written; when pendingTasks
     * is null nothing is written and the old value stays.
     */
    public void saveTasks(Context ctx) {
        if (pendingTasks != null) {
            StringBuilder sb = new StringBuilder();
            for (DownloadTask item : pendingTasks) {
                // 不保存已下载完成(2)和已安装(3)的任务
                if(item.isPersistent() && item.getStatus()!=2 && item.getStatus()!=3) {
                    sb.append(item.toSaveString()).append(SEPARATOR);
                }
            }
            PrefsUtil.getInstance(ctx).putString(TASK_INFO_KEY, sb.toString());
        }
    }

}
