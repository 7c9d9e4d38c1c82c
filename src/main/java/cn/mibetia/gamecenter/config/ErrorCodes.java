/*
 * Holds integer result codes, from success 200 to unknown 3000, and a lookup from a code to its
 * message text.
 */
package cn.mibetia.gamecenter.config;

import java.util.HashMap;
import java.util.Map;

/**
 * 错误码定义
 */
public class ErrorCodes {
	/** 成功 */
	public static final int SUCCESS = 200;

	public static final int ERROR_TIMEOUT = -100;

	public static final int ERROR_LOCAL = 1000;
	
	// 服务器返回错误
	public static final int ERROR_SERVER = 2001;

	public static final int ERROR_CLIENT = 2000;
	
	// 网络问题
	public static int ERROR_NETWORK = 2002;

	public static int ERROR_UNKNOWN = 3000;

	private static Map<Integer, String> messages = new HashMap<Integer, String>();

	/**
	 * Reads the code's text from messages; any code without an entry gets the generic
	 * unknown-error text, never null.
	 */
	public static String getMessage(int code) {
		String msg = messages.get(code);
		if (msg == null) {
			msg = "未知的错误信息";
		}
		return msg;
	}
}
