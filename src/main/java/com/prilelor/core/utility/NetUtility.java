/*
 * Looks up the device's Wi-Fi MAC address and an IPv4 address, returning an empty string rather
 * than null when none is found.
 */
package com.prilelor.core.utility;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Addresses of this device.
 */
public class NetUtility {

    /**
     * The Wi-Fi MAC address, or an empty string when it can't be read.
     */
    public static String getMacAddress(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            return "";
        }
        WifiInfo info = wm.getConnectionInfo();
        if (info == null || info.getMacAddress() == null) {
            return "";
        }
        return info.getMacAddress();
    }

    /**
     * The first IPv4 address that is not a loopback one, or an empty string.
     */
    public static String getIpAddress(Context context) throws Exception {
        // getNetworkInterfaces may return null when there are no interfaces, and the loop guard
        // handles that.
        Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
        while (nis != null && nis.hasMoreElements()) {
            Enumeration<InetAddress> addrs = nis.nextElement().getInetAddresses();
            while (addrs.hasMoreElements()) {
                InetAddress addr = addrs.nextElement();
                // A four-byte address is IPv4, so IPv6 and loopback addresses are skipped.
                // Interfaces are taken in the order the system lists them, so with Wi-Fi and
                // mobile both up either address may be returned.
                if (!addr.isLoopbackAddress() && addr.getAddress().length == 4) {
                    return addr.getHostAddress();
                }
            }
        }
        return "";
    }
}
