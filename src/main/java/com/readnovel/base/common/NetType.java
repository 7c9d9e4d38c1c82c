/*
 * Three states of the connection: none, Wi-Fi or mobile.
 */
package com.readnovel.base.common;

/**
 * 当前网络类型。
 */
public enum NetType {
	TYPE_NONE, TYPE_WIFI, TYPE_MOBILE
}
