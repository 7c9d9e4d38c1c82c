/*
 * Reads the package name and a device id once and caches them in the shared "prilelor"
 * preferences. Later calls return the stored value even if the source changes.
 */
package com.prilelor.core.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Identity of the app and the device, kept in the SDK's preferences once first read.
 */
public class DeviceInfo {

    private static final String PREFS = "prilelor";
    private static final String KEY_PKG = "pkgname";
    private static final String KEY_DEVICE = "deviceid";

    public static String getPkgNameFromDB(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String pkg = prefs.getString(KEY_PKG, null);
        if (pkg == null) {
            pkg = context.getPackageName();
            prefs.edit().putString(KEY_PKG, pkg).commit();
        }
        return pkg;
    }

    /**
     * The Android id, or a random id made once when there is none.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE, null);
        // Only the first call reaches the system settings. A random UUID is used when the Android
        // id is null or empty, and whichever is chosen is stored, so it stays the same across
        // launches until the app's data is cleared.
        if (id == null) {
            id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
            }
            prefs.edit().putString(KEY_DEVICE, id).commit();
        }
        return id;
    }
}
