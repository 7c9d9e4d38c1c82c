/*
 * Keeps, in its own preferences, a running count of bytes uploaded today for each network
 * generation such as "2g" or "3g". The key is the local date as yyyyMMdd, an underscore and the
 * generation, so each new day reads 0 without any reset.
 */
package com.prilelor.core.models;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Bytes uploaded today, per network generation.
 */
public class AppRunTime {

    private static final String PREFS = "prilelor_runtime";

    private final SharedPreferences prefs;

    public AppRunTime(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String key(String generation) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + "_" + generation;
    }

    public int getTodayUploadBytes(String generation) {
        return prefs.getInt(key(generation), 0);
    }

    /**
     * Stores the day's running total for the generation.
     */
    public void updateTodayUploadBytes(String generation, int total, Context context) {
        prefs.edit().putInt(key(generation), total).commit();
    }
}
