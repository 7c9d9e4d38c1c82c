/*
 * Stores the channel string in the shared "prilelor" preferences file and reads it back, giving an
 * empty string until it has been set. The same file also holds the package name and device id that
 * DeviceInfo stores.
 */
package com.prilelor.core.models;

import android.content.Context;

/**
 * The app's distribution channel, as the app passed it to ApiHandler.onCreate.
 */
public class ChannelInfo {

    private static final String PREFS = "prilelor";
    private static final String KEY = "channel";

    public static void setChannelInfo(Context context, String channel) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY, channel).commit();
    }

    public static String getChannelInfo(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "");
    }
}
