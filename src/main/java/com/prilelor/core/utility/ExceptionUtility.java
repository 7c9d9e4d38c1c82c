/*
 * Writes an SDK exception to logcat, then queues its full stack trace, wrapped field by field, as
 * an error-log task at priority 0, ahead of events and device info.
 */
package com.prilelor.core.utility;

import android.content.Context;
import android.util.Log;

import com.prilelor.core.models.UploadTask;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logs an exception of the SDK and queues it as an error log, which is uploaded first.
 */
public class ExceptionUtility {

    private static final String TAG = "prilelor";

    // Key used to wrap the error text
    private static final String WRAP_KEY = "YOUR_AES_KEY_16B";

    public static void LogException(Context context, Exception ex) {
        Log.e(TAG, "exception", ex);
        try {
            StringWriter sw = new StringWriter();
            ex.printStackTrace(new PrintWriter(sw));
            String content = "&type=" + DataWrap.wrap(WRAP_KEY, Global.INFOTABLENAME_ERRORLOG)
                    + "&error=" + DataWrap.wrap(WRAP_KEY, sw.toString())
                    + "&time=" + DataWrap.wrap(WRAP_KEY, String.valueOf(System.currentTimeMillis()));
            UploadTask.addUploadTask(context, Global.INFOTABLENAME_ERRORLOG, content,
                    Global.PRIORITY_ERRORLOG);
        } catch (Throwable t) {
            Log.e(TAG, "error log not queued", t);
        }
    }
}
