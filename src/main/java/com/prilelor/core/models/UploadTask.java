/*
 * Queues upload tasks in the PRILELOR_UTASK SQLite table and posts them, gzip-compressed, to
 * Global.uploadServerUrl, each behind a header of wrapped device, app and user fields. The batch
 * path reads all queued rows by priority, posts them one by one on a background thread within a
 * daily byte budget for 2G and 3G, and deletes each row once its post succeeds. The realtime path
 * posts a single in-memory task at once if its config switch allows it, and requeues it on
 * failure; when offline it hands the task to its own model's save method instead. Both paths set
 * the network fields and Global.isUploading before starting their thread and clear the flag when
 * it ends.
 */
package com.prilelor.core.models;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.prilelor.core.utility.Compression;
import com.prilelor.core.utility.DBHelper;
import com.prilelor.core.utility.DataWrap;
import com.prilelor.core.utility.ExceptionUtility;
import com.prilelor.core.utility.Global;
import com.prilelor.core.utility.HttpHelper;
import com.prilelor.core.utility.NetUtility;
import com.prilelor.core.utility.NetworkUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Task row from the PRILELOR_UTASK table, plus the upload paths that send queued or immediate tasks
 * behind a header of wrapped device and app fields.
 */
public class UploadTask {

    // Key used to wrap the header fields
    private static final String WRAP_KEY = "YOUR_AES_KEY_16B";

    /**
     * -1 marks a task not read from the table; GetPendingExecuteTask sets it to the row's _id,
     * which deleteUploadTask later uses to remove the row after a successful batch post.
     */
    private int m_id = -1;

    public int getId() {
        return m_id;
    }

    public void setId(int value) {
        m_id = value;
    }

    private String m_taskName;

    public String getTaskName() {
        return m_taskName;
    }

    public void setTaskName(String value) {
        m_taskName = value;
    }

    private String m_content;

    public String getContent() {
        return m_content;
    }

    public void setContent(String value) {
        m_content = value;
    }

    /**
     * Epoch milliseconds taken from new Date().getTime() in addUploadTask and read back as a long.
     */
    private long m_uploadtime;

    public long getUploadTime() {
        return m_uploadtime;
    }

    public void setUploadTime(long value) {
        m_uploadtime = value;
    }

    /**
     * Written as 0 on insert and copied from the row on load; no code here changes it afterwards.
     */
    private int m_lastContentIndex;

    public int getLastContentIndex() {
        return m_lastContentIndex;
    }

    public void setLastContentIndex(int value) {
        m_lastContentIndex = value;
    }

    /**
     * Sort key for the batch queue: rows are read in ascending priority, so lower values are sent
     * first.
     */
    private int m_priority;

    public int getPriority() {
        return m_priority;
    }

    public void setPriority(int m_priority) {
        this.m_priority = m_priority;
    }

    /**
     * Carries event_tag and event_content for standard and custom events given to
     * execRealtimeTaskUpload; tasks loaded from the table leave it null.
     */
    private Map<String, Object> m_extra;

    public Map<String, Object> getExtra() {
        return m_extra;
    }

    public void setExtra(Map<String, Object> map) {
        m_extra = map;
    }

    /**
     * Removes the row whose _id matches; an id with no row deletes nothing.
     */
    public synchronized static void deleteUploadTask(int id, Context context) {
        DBHelper dbhelper = new DBHelper(context, "prilelor", null,
                4);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        db.delete("PRILELOR_UTASK", "_id=?", new String[]{String.valueOf(id)});
        db.close();
    }

    /**
     * Stores uploadtime as epoch milliseconds and starts lastContentIndex at 0.
     */
    public synchronized static void addUploadTask(Context context,
                                                  String taskName, String content, int priority) {
        // Each method opens its own helper on the same database name and version 4 and closes it
        // when done, so no connection is held between calls.
        DBHelper dbhelper = new DBHelper(context, "prilelor", null,
                4);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        ContentValues values = new ContentValues();
        values.put("taskname", taskName);
        values.put("content", content);
        values.put("uploadtime", new Date().getTime());
        values.put("lastContentIndex", 0);
        values.put("priority", priority);
        db.insert("PRILELOR_UTASK", null, values);
        db.close();
    }

    /**
     * Both public entry points pass straight to the private upload paths, which return at once and
     * do the network work on a new thread.
     */
    public synchronized static void execBatTaskUpload(Context context) {
        uploadAllTask(context);
    }

    public synchronized static void execRealtimeTaskUpload(Context context,
                                                           UploadTask task) {
        realtimeUpload(context, task);
    }

    // Uploads all pending tasks, limited by the daily byte budget on 2G/3G
    private synchronized static void uploadAllTask(Context context) {
        // Offline, nothing is sent and the queued rows stay for a later call.
        if (!NetworkUtility.isnetworkAvailable(context)) {
            Global.isUploading = false;
            return;
        }
        final Config config = new Config(context);
        config.syncConfig();
        // Stored in Global before the thread starts because getMsgheader reads currentNetworkType
        // and the budget below reads the generation.
        Global.currentNetworkType = NetworkUtility.getNetworkType(context);
        Global.currentNetWorkTypeGeneration = NetworkUtility
                .getNetworkGeneration(context);
        Global.isUploading = true;
        new Thread() {
            public void run() {
                try {
                    Config config = new Config(context);
                    AppRunTime appRunTime = new AppRunTime(context);
                    // Starts at -1, so on any generation other than wifi, 2g or 3g the loop breaks
                    // before the first post. Wifi gets 1024*1000*1000 = 1,024,000,000 bytes; 2G or
                    // 3G gets its configured daily maximum minus what was already counted today,
                    // e.g. 500000 - 120000 = 380000.
                    int byteLengthLeft = -1;
                    int todayUploadedByteForCurrentNetwork = 0;
                    if (Global.currentNetWorkTypeGeneration.equals("wifi")) {
                        byteLengthLeft = 1024 * 1000 * 1000;
                    } else if (Global.currentNetWorkTypeGeneration.equals("2g")
                            || Global.currentNetWorkTypeGeneration.equals("3g")) {
                        todayUploadedByteForCurrentNetwork = appRunTime
                                .getTodayUploadBytes(Global.currentNetWorkTypeGeneration);
                        if (Global.currentNetWorkTypeGeneration.equals("2g")) {
                            byteLengthLeft = config.getMaxbyteFor2G()
                                    - todayUploadedByteForCurrentNetwork;
                        } else if (Global.currentNetWorkTypeGeneration.equals("3g")) {
                            byteLengthLeft = config.getMaxByteFor3G()
                                    - todayUploadedByteForCurrentNetwork;
                        }
                    }
                    // Each row is posted separately with a freshly built header.
                    List<UploadTask> pendingTasks = GetPendingExecuteTask(context);
                    for (int i = 0; i < pendingTasks.size(); i++) {
                        try {
                            UploadTask task = pendingTasks.get(i);
                            String uploadContent = getMsgheader(context);
                            uploadContent += task.getContent();
                            // Skips only when the header is empty and the content is an empty
                            // string; a null content is appended as the text null and still sent.
                            if (TextUtils.isEmpty(uploadContent)) {
                                continue;
                            }
                            String msgbody = Compression
                                    .gZip(uploadContent);
                            // The budget is checked before each post, not against the coming
                            // body's size, so the last post can overshoot: with 1000 bytes left a
                            // 5000-byte body is still sent, leaving -4000, and the next task ends
                            // the loop.
                            if (byteLengthLeft <= 0) {
                                break;
                            }
                            if (HttpHelper
                                    .postData(Global.uploadServerUrl, msgbody)) {
                                // Counts the compressed body string's bytes in the default
                                // charset, not the raw content length.
                                int msgSize = msgbody.getBytes().length;
                                byteLengthLeft -= msgSize;
                                todayUploadedByteForCurrentNetwork += msgSize;
                                if (Global.currentNetWorkTypeGeneration.equals("2g")
                                        || Global.currentNetWorkTypeGeneration
                                        .equals("3g")) {
                                    // Only 2G and 3G persist the running daily total; wifi usage
                                    // is not recorded.
                                    appRunTime.updateTodayUploadBytes(
                                            Global.currentNetWorkTypeGeneration,
                                            todayUploadedByteForCurrentNetwork,
                                            context);
                                }
                                // The row is deleted only after postData returns true, so a failed
                                // post keeps the task for the next batch.
                                UploadTask.deleteUploadTask(task.getId(), context);
                            }
                        } catch (Exception ex1) {
                            // A failure on one task is logged and the loop moves on to the next.
                            ExceptionUtility.LogException(context, ex1);
                        }
                    }
                } catch (Exception ex2) {
                    ExceptionUtility.LogException(context, ex2);
                }
                finally {
                    // Runs on every exit from the thread, so isUploading does not stay true after
                    // the batch ends.
                    Global.isUploading = false;
                }
            }
        }.start();
    }

    private synchronized static void realtimeUpload(Context context,
                                                    final UploadTask task) {
        // Offline, the task is handed to its own model's save method, or for an error log queued
        // in PRILELOR_UTASK; a task name matching none of the four branches is dropped.
        if (!NetworkUtility.isnetworkAvailable(context)) {
            Global.isUploading = false;
            try {
                String taskName = task.getTaskName();
                if (taskName.equals(Global.INFOTABLENAME_STANDARDEVENT)) {
                    // 标准事件
                    String event_tag = (String) task.getExtra().get("event_tag");
                    String event_content = (String) task.getExtra().get(
                            "event_content");
                    StandardEvent.saveStandardEvent(context, event_tag,
                            event_content);
                } else if (taskName.equals(Global.INFOTABLENAME_QQINFO)) {
                    QQInfo.saveQQInfo(context);
                } else if (taskName.equals(Global.INFOTABLENAME_CUSTOMEVENT)) {
                    String event_tag = (String) task.getExtra().get("event_tag");
                    String event_content = (String) task.getExtra().get(
                            "event_content");
                    CustomEvent.saveCustomEvent(context, event_tag,
                            event_content);
                } else if (taskName.equals(Global.INFOTABLENAME_ERRORLOG)) {
                    UploadTask.addUploadTask(context,
                            Global.INFOTABLENAME_ERRORLOG, task.getContent(),
                            Global.PRIORITY_ERRORLOG);
                }
            } catch (Exception ex2) {
                ExceptionUtility.LogException(context, ex2);
            }
            return;
        }
        final Config config = new Config(context);
        config.syncConfig();
        // Each task type is gated by its own entry in the synced config table, where only the
        // value 1 allows the upload; error logs skip the check and any other task name is refused.
        Hashtable<String, String> configlist = config.getConfigTable();
        boolean upload_permission = false;
        String taskName = task.getTaskName();
        if (taskName.equals(Global.INFOTABLENAME_STANDARDEVENT)) {
            upload_permission = configlist.get("1-5").equals("1");
        } else if (taskName.equals(Global.INFOTABLENAME_QQINFO)) {
            upload_permission = configlist.get("0-8").equals("1");
        } else if (taskName.equals(Global.INFOTABLENAME_CUSTOMEVENT)) {
            upload_permission = configlist.get("0-3").equals("1");
        } else if (taskName.equals(Global.INFOTABLENAME_ERRORLOG)) {
            upload_permission = true;
        }
        if (!upload_permission) {
            // A refused task returns before isUploading is touched and is neither sent nor stored.
            return;
        }
        Global.currentNetworkType = NetworkUtility.getNetworkType(context);
        Global.currentNetWorkTypeGeneration = NetworkUtility
                .getNetworkGeneration(context);
        Global.isUploading = true;
        new Thread() {
            public void run() {
                try {
                    // An early return for empty content still passes through the finally block, so
                    // isUploading is reset.
                    try {
                        String upLoadContent = getMsgheader(context);
                        upLoadContent = upLoadContent + task.getContent();
                        if (TextUtils.isEmpty(upLoadContent)) {
                            return;
                        }
                        String msgbody = Compression.gZip(upLoadContent);
                        // A failed post is queued for the next batch, as when offline.
                        if (!HttpHelper.postData(Global.uploadServerUrl, msgbody)) {
                            // The requeue priority is chosen by name: PRIORITY_ERRORLOG for error
                            // logs, PRIORITY_INFO for QQ info, and PRIORITY_EVENT for the
                            // remaining accepted names, the standard and custom events.
                            UploadTask.addUploadTask(context, taskName, task.getContent(),
                                    taskName.equals(Global.INFOTABLENAME_ERRORLOG) ? Global.PRIORITY_ERRORLOG
                                            : taskName.equals(Global.INFOTABLENAME_QQINFO) ? Global.PRIORITY_INFO
                                            : Global.PRIORITY_EVENT);
                        }
                    } catch (Exception e) {
                        ExceptionUtility.LogException(context, e);
                    }
                } catch (Exception exp02) {
                    ExceptionUtility.LogException(context, exp02);
                }
                finally {
                    Global.isUploading = false;
                }
            }
        }.start();
    }

    // 获取消息体头部
    private synchronized static String getMsgheader(Context context) {
        // Each field is fetched in its own try, so a failing source leaves that field null and it
        // is still wrapped and sent; only a failure in getPackageInfo, wrapping or getUserInfo
        // reaches the outer catch and turns the whole header into an empty string.
        String msgHeader = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            String pkgName = null;
            try {
                pkgName = DeviceInfo.getPkgNameFromDB(context);
            } catch (Exception e) {
                ExceptionUtility.LogException(context, e);
            }
            String buildId = null;
            try {
                buildId = "2.6.9";
            } catch (Exception e) {
                ExceptionUtility.LogException(context, e);
            }
            String networkType = null;
            try {
                // Reads the value stored by the calling upload path just before its thread
                // started.
                networkType = String.valueOf(Global.currentNetworkType);
            } catch (Exception e) {
                ExceptionUtility.LogException(context, e);
            }
            String macAddress = null;
            try {
                macAddress = NetUtility.getMacAddress(context);
            } catch (Exception e) {
                ExceptionUtility.LogException(context, e);
            }
            String deviceid = null;
            try {
                deviceid = DeviceInfo.getDeviceId(context);
            } catch (Exception e) {
                ExceptionUtility.LogException(context, e);
            }
            String channel = null;
            try {
                channel = ChannelInfo.getChannelInfo(context);
            } catch (Exception e) {
                ExceptionUtility.LogException(context, e);
            }
            String versionCode = null;
            try {
                versionCode = String.valueOf(info.versionCode);
            } catch (Exception e) {
                ExceptionUtility.LogException(context, e);
            }
            String versionName = null;
            try {
                versionName = info.versionName;
            } catch (Exception e) {
                ExceptionUtility.LogException(context, e);
            }
            String appName = null;
            try {
                appName = info.applicationInfo.loadLabel(pm).toString();
            } catch (Exception e) {
                ExceptionUtility.LogException(context, e);
            }
            String address = null;
            try {
                address = NetUtility.getIpAddress(context);
            } catch (Exception e) {
                ExceptionUtility.LogException(context, e);
            }
            // Fields are key=value pairs joined by &, with keys 0 to 5 and -2 to -7; field 2
            // always carries the wrapped text 0.
            msgHeader += ("0=" + DataWrap.wrap(WRAP_KEY, pkgName)) + "&";
            msgHeader += ("1=" + DataWrap.wrap(WRAP_KEY, buildId)) + "&";
            msgHeader += ("2=" + DataWrap.wrap(WRAP_KEY, "0")) + "&";
            msgHeader += ("3=" + DataWrap.wrap(WRAP_KEY, networkType)) + "&";
            msgHeader += ("4=" + DataWrap.wrap(WRAP_KEY, macAddress))
                    + "&";
            msgHeader += ("5=" + DataWrap.wrap(WRAP_KEY, deviceid)) + "&";
            msgHeader += ("-2=" + DataWrap.wrap(WRAP_KEY, channel)) + "&";
            msgHeader += ("-3=" + DataWrap.wrap(WRAP_KEY, versionCode))
                    + "&";
            msgHeader += ("-4=" + DataWrap.wrap(WRAP_KEY, versionName))
                    + "&";
            msgHeader += ("-5=" + DataWrap.wrap(WRAP_KEY, appName)) + "&";
            msgHeader += ("-6=" + DataWrap.wrap(WRAP_KEY, address)) + "&";
            // No trailing & here, because the stored user info from UserInfo already begins with
            // &49=; with no user row the header ends at this field.
            msgHeader += ("-7=" + DataWrap.wrap(WRAP_KEY, Global.BusinessId));
            msgHeader += UserInfo.getUserInfo(context);
        } catch (Exception ex) {
            ExceptionUtility.LogException(context, ex);
            msgHeader = "";
        }
        return msgHeader;
    }

    /**
     * Reads every row with no filter or limit and builds one task per row without its extra map;
     * an empty table gives an empty list, and the cursor and database are closed before returning.
     */
    public static List<UploadTask> GetPendingExecuteTask(Context context) {
        List<UploadTask> pendingTasks = new ArrayList<>();
        DBHelper dbhelper = new DBHelper(context, "prilelor", null,
                4);
        SQLiteDatabase db = dbhelper.getReadableDatabase();
        Cursor cursor = db.query("PRILELOR_UTASK", null, null, null, null, null,
                "priority asc");
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                UploadTask task = new UploadTask();
                task.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                task.setTaskName(cursor.getString(cursor
                        .getColumnIndex("taskname")));
                task.setUploadTime(cursor.getLong(cursor
                        .getColumnIndex("uploadtime")));
                task.setContent(cursor.getString(cursor
                        .getColumnIndex("content")));
                task.setLastContentIndex(cursor.getInt(cursor
                        .getColumnIndex("lastContentIndex")));
                task.setPriority(cursor.getInt(cursor
                        .getColumnIndex("priority")));
                pendingTasks.add(task);
            }
        }
        cursor.close();
        db.close();
        return pendingTasks;
    }
}
