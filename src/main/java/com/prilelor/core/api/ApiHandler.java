/*
 * Static hooks the app calls from its screens to report usage. onCreate stores the channel, starts
 * the batch upload of queued tasks unless one is already running, and then sends a standard event
 * for the screen's creation at once. onStop only queues a stop event. In both hooks any exception
 * goes to ExceptionUtility, which logs and queues it instead of throwing.
 */
package com.prilelor.core.api;

import android.app.Activity;
import android.content.Context;

import com.prilelor.core.models.ChannelInfo;
import com.prilelor.core.models.StandardEvent;
import com.prilelor.core.models.UploadTask;
import com.prilelor.core.models.UserInfo;
import com.prilelor.core.utility.ExceptionUtility;
import com.prilelor.core.utility.Global;

/**
 * The app's entry to usage tracking. Each screen reports its creation, which is sent at once
 * (or queued when offline) and starts the upload of what is queued; its stop is queued.
 */
public class ApiHandler {

    public static void onCreate(Activity activity, String channel) {
        Context context = activity.getApplicationContext();
        try {
            ChannelInfo.setChannelInfo(context, channel);
            // The shared Global.isUploading flag skips the batch start while one is running; the
            // realtime creation event is sent either way.
            if (!Global.isUploading) {
                UploadTask.execBatTaskUpload(context);
            }
            UploadTask.execRealtimeTaskUpload(context,
                    StandardEvent.newTask("onCreate", activity.getClass().getName()));
        } catch (Exception e) {
            ExceptionUtility.LogException(context, e);
        }
    }

    public static void onStop(Activity activity) {
        Context context = activity.getApplicationContext();
        try {
            StandardEvent.saveStandardEvent(context, "onStop", activity.getClass().getName());
        } catch (Exception e) {
            ExceptionUtility.LogException(context, e);
        }
    }

    // 保存用户信息，随每条消息上传
    public static void saveUserInfo(Context context, String userId, String pt) {
        UserInfo.setUserInfo(context, userId, pt);
    }
}
