/*
 * Reads upload limits and per-type flags from its own preferences into fields when built. Missing
 * values fall back to 500,000 bytes a day on 2G, 5,000,000 on 3G and "1" for each flag. The
 * getters return the loaded copy, so a change in the preferences shows only after syncConfig or in
 * a new instance.
 */
package com.prilelor.core.models;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Hashtable;

/**
 * Upload settings kept in the SDK's preferences: the daily byte limits on 2G and 3G and the
 * per-type realtime upload flags ("1-5" standard events, "0-8" QQ info, "0-3" custom events;
 * "1" allows).
 */
public class Config {

    private static final String PREFS = "prilelor_config";
    private static final String KEY_MAX_2G = "maxbyte_2g";
    private static final String KEY_MAX_3G = "maxbyte_3g";
    private static final String[] FLAGS = {"1-5", "0-8", "0-3"};

    private static final int DEFAULT_MAX_2G = 500 * 1000;
    private static final int DEFAULT_MAX_3G = 5000 * 1000;

    private final SharedPreferences prefs;
    private int maxbyteFor2G;
    private int maxByteFor3G;
    /**
     * Keyed by the flag names in FLAGS; getConfigTable hands out this same table, not a copy.
     */
    private final Hashtable<String, String> configTable = new Hashtable<String, String>();

    public Config(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        load();
    }

    private void load() {
        maxbyteFor2G = prefs.getInt(KEY_MAX_2G, DEFAULT_MAX_2G);
        maxByteFor3G = prefs.getInt(KEY_MAX_3G, DEFAULT_MAX_3G);
        configTable.clear();
        for (String flag : FLAGS) {
            configTable.put(flag, prefs.getString(flag, "1"));
        }
    }

    /**
     * Stores every setting, the defaults for those not set yet, and reloads them.
     */
    public void syncConfig() {
        SharedPreferences.Editor editor = prefs.edit();
        // Each value is written back as it is, or as its default when it is missing, so after the
        // first call the preferences hold every key explicitly.
        editor.putInt(KEY_MAX_2G, prefs.getInt(KEY_MAX_2G, DEFAULT_MAX_2G));
        editor.putInt(KEY_MAX_3G, prefs.getInt(KEY_MAX_3G, DEFAULT_MAX_3G));
        for (String flag : FLAGS) {
            editor.putString(flag, prefs.getString(flag, "1"));
        }
        editor.commit();
        load();
    }

    public int getMaxbyteFor2G() {
        return maxbyteFor2G;
    }

    public int getMaxByteFor3G() {
        return maxByteFor3G;
    }

    public Hashtable<String, String> getConfigTable() {
        return configTable;
    }
}
