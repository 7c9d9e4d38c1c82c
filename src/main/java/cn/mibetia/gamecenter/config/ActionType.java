/*
 * Integer codes for three action kinds: foreground, background and retry.
 */
package cn.mibetia.gamecenter.config;

public class ActionType {
	public static final int ACTION_FOREGROUND = 1;

	public static final int ACTION_BACKGROUND = 2;

	public static final int ACTION_RETRY = 3;
}
