/*
 * Reads the active network from ConnectivityManager and reports whether it is connected, its
 * ConnectivityManager type, and a generation label worked out from its type and mobile subtype. No
 * active network gives false, -1 or "unknown".
 */
package com.prilelor.core.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * State of the device's active network.
 */
public class NetworkUtility {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as no active network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isnetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        // An active network can exist while it is still connecting, so isConnected is checked as
        // well.
        return info != null && info.isConnected();
    }

    /**
     * ConnectivityManager.TYPE_* of the active network, -1 when there is none.
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info == null ? -1 : info.getType();
    }

    /**
     * "wifi", "2g", "3g", "4g", or "unknown" (none or any other).
     */
    public static String getNetworkGeneration(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null) {
            return "unknown";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        // Networks that are neither Wi-Fi nor mobile, such as Ethernet or Bluetooth, map to
        // "unknown".
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "unknown";
        }
        // Subtypes are grouped by radio; for example HSPA gives "3g" and LTE gives "4g". Any
        // subtype not listed, including newer ones, falls to default and reads as "unknown".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            default:
                return "unknown";
        }
    }
}
