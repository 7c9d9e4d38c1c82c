/*
 * Turns a tag and content into the wrapped query-string fields shared by standard and custom
 * events. saveStandardEvent queues them, and newTask packs them into an UploadTask for immediate
 * sending. Both paths stamp the time when the content is built.
 */
package com.prilelor.core.models;

import android.content.Context;

import com.prilelor.core.utility.DataWrap;
import com.prilelor.core.utility.Global;

import java.util.HashMap;
import java.util.Map;

/**
 * A standard event (an activity created or stopped): a tag and its content, queued for the
 * batch upload or sent at once.
 */
public class StandardEvent {

    // Key used to wrap the event fields
    private static final String WRAP_KEY = "YOUR_AES_KEY_16B";

    /**
     * The message fields of one event of the given task type, each value wrapped.
     */
    static String buildContent(String type, String tag, String content) throws Exception {
        // Each field begins with '&', giving "&type=..&event_tag=..&event_content=..&time=.." with
        // every value as Base64 AES text; a null tag or content gives an empty value.
        return "&type=" + DataWrap.wrap(WRAP_KEY, type)
                + "&event_tag=" + DataWrap.wrap(WRAP_KEY, tag)
                + "&event_content=" + DataWrap.wrap(WRAP_KEY, content)
                + "&time=" + DataWrap.wrap(WRAP_KEY, String.valueOf(System.currentTimeMillis()));
    }

    // 标准事件存入上传队列
    public static void saveStandardEvent(Context context, String tag, String content)
            throws Exception {
        UploadTask.addUploadTask(context, Global.INFOTABLENAME_STANDARDEVENT,
                buildContent(Global.INFOTABLENAME_STANDARDEVENT, tag, content),
                Global.PRIORITY_EVENT);
    }

    /**
     * A standard event as a task for the realtime upload; its extras keep the tag and content
     * for the offline save.
     */
    public static UploadTask newTask(String tag, String content) throws Exception {
        UploadTask task = new UploadTask();
        task.setTaskName(Global.INFOTABLENAME_STANDARDEVENT);
        task.setContent(buildContent(Global.INFOTABLENAME_STANDARDEVENT, tag, content));
        task.setUploadTime(System.currentTimeMillis());
        Map<String, Object> extra = new HashMap<String, Object>();
        // The unwrapped tag and content are kept beside the wrapped content, so the task can later
        // be saved again through saveStandardEvent.
        extra.put("event_tag", tag);
        extra.put("event_content", content);
        task.setExtra(extra);
        return task;
    }
}
