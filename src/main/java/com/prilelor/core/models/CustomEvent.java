/*
 * Queues an app-named event under the custom-event task name. Its fields are built and wrapped the
 * same way as standard events and it gets the same priority.
 */
package com.prilelor.core.models;

import android.content.Context;

import com.prilelor.core.utility.Global;

/**
 * An event the app names itself, queued for the batch upload.
 */
public class CustomEvent {

    public static void saveCustomEvent(Context context, String tag, String content)
            throws Exception {
        UploadTask.addUploadTask(context, Global.INFOTABLENAME_CUSTOMEVENT,
                StandardEvent.buildContent(Global.INFOTABLENAME_CUSTOMEVENT, tag, content),
                Global.PRIORITY_EVENT);
    }
}
