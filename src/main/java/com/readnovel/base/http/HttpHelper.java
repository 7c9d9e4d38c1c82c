/*
 * Performs HTTP GETs with 15-second timeouts. It appends URL-encoded parameters to the address and
 * decodes the body with the charset named in Content-Type, or UTF-8 when none is named. The typed
 * overload passes that text to JsonUtils.fromJson.
 */
package com.readnovel.base.http;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import com.readnovel.base.util.FileUtils;
import com.readnovel.base.util.JsonUtils;
import com.readnovel.base.util.LogUtils;

/**
 * HTTP GET。
 */
public class HttpHelper {
	private static final int TIMEOUT = 15000;

	/**
	 * GET请求，返回响应正文；params不为null时作为查询参数（UTF-8编码）追加到url。
	 * 网络错误或非2xx响应返回null。
	 */
	public static String get(String url, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(withParams(url, params)).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("GET");
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				LogUtils.info("GET " + url + " -> " + code);
				return null;
			}
			return new String(FileUtils.readBytes(conn.getInputStream()), charset(conn.getContentType()));
		} catch (Exception e) {
			LogUtils.error("GET " + url + " failed: " + e.getMessage(), e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** GET请求并把JSON响应转成cls的对象；失败时为null。 */
	public static <T> T get(String url, Map<String, String> params, Class<T> cls) {
		return JsonUtils.fromJson(get(url, params), cls);
	}

	private static String withParams(String url, Map<String, String> params) throws Exception {
		if (params == null || params.isEmpty()) {
			return url;
		}
		StringBuilder sb = new StringBuilder(url);
		// Keeps any query already in the url; for example "a?x=1" with y mapped to "b c" becomes
		// "a?x=1&y=b+c", and "a" becomes "a?y=b+c".
		char sep = url.indexOf('?') >= 0 ? '&' : '?';
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			sep = '&';
		}
		return sb.toString();
	}

	private static String charset(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					// For example, text/html; charset="GBK" yields GBK. An unknown charset name
					// makes the String constructor throw, and the catch in get turns that into
					// null.
					return part.substring(8).replace("\"", "").trim();
				}
			}
		}
		return "UTF-8";
	}
}
