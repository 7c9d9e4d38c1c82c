/*
 * Sends a GET through HttpHelper and parses the body as one JSON object. A blank body and a parse
 * failure both give null, so callers need only a null check.
 */
package com.xs.cn.http;

import org.json.JSONObject;

import com.readnovel.base.http.HttpHelper;
import com.readnovel.base.util.LogUtils;
import com.readnovel.base.util.StringUtils;

/**
 * 请求服务器并把响应解析为JSON。
 */
public class HttpComm {

	/** GET url，响应为JSON对象；网络错误或响应不是JSON时为null。 */
	public static JSONObject sendJSONToServer(String url) {
		String body = HttpHelper.get(url, null);
		if (StringUtils.isBlank(body)) {
			return null;
		}
		try {
			return new JSONObject(body);
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}
}
