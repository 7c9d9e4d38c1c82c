/*
 * Holds the key name under which initialization info is stored.
 */
package cn.mibetia.gamecenter.config;

public class InitPrefs {
	public static final String INIT_INFO_KEY = "init_info";
}
