/*
 * Mutable static fields shared across the SDK for the upload server, the business id, the upload
 * flag and the current network, plus fixed task names and queue priorities.
 */
package com.prilelor.core.utility;

/**
 * Shared state and names of the tracking SDK.
 */
public class Global {

    // 上传服务器地址
    public static String uploadServerUrl = "http://tracking.prilelor.example/sdk/upload";

    // 接入业务的编号，写在消息头的 -7 字段
    public static String BusinessId = "1";

    // 是否正在上传
    public static boolean isUploading = false;

    // 当前网络类型（ConnectivityManager.TYPE_*，无网络为 -1）
    public static int currentNetworkType = -1;

    // 当前网络制式：wifi、2g、3g、4g 或 unknown
    public static String currentNetWorkTypeGeneration = "unknown";

    // 任务名（PRILELOR_UTASK.taskname）
    public static final String INFOTABLENAME_STANDARDEVENT = "standardevent";
    public static final String INFOTABLENAME_QQINFO = "qqinfo";
    public static final String INFOTABLENAME_CUSTOMEVENT = "customevent";
    public static final String INFOTABLENAME_ERRORLOG = "errorlog";

    // 队列优先级，数字小的先上传
    public static final int PRIORITY_ERRORLOG = 0;
    /**
     * Priorities 0, 1 and 2 order the queue as error logs, then standard and custom events, then
     * QQ info.
     */
    public static final int PRIORITY_EVENT = 1;
    public static final int PRIORITY_INFO = 2;
}
