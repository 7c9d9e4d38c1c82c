/*
 * Builds one message of the device model, the OS release and the current time in milliseconds,
 * each field wrapped by DataWrap. It queues the message under the QQ info task name at priority 2,
 * behind error logs and events.
 */
package com.prilelor.core.models;

import android.content.Context;
import android.os.Build;

import com.prilelor.core.utility.DataWrap;
import com.prilelor.core.utility.Global;

/**
 * The device's model and system version, queued for the batch upload.
 */
public class QQInfo {

    // Key used to wrap the fields
    private static final String WRAP_KEY = "YOUR_AES_KEY_16B";

    public static void saveQQInfo(Context context) throws Exception {
        String content = "&type=" + DataWrap.wrap(WRAP_KEY, Global.INFOTABLENAME_QQINFO)
                + "&model=" + DataWrap.wrap(WRAP_KEY, Build.MODEL)
                + "&os=" + DataWrap.wrap(WRAP_KEY, Build.VERSION.RELEASE)
                + "&time=" + DataWrap.wrap(WRAP_KEY, String.valueOf(System.currentTimeMillis()));
        UploadTask.addUploadTask(context, Global.INFOTABLENAME_QQINFO, content,
                Global.PRIORITY_INFO);
    }
}
