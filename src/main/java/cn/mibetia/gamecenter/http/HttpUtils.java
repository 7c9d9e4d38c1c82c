/*
 * Asks a server for a remote file's full size with a HEAD request. It returns -1 when the status
 * is not 200 or the connection fails, and always disconnects.
 */
package cn.mibetia.gamecenter.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {

	/**
	 * 远程文件的完整大小（HEAD请求的Content-Length），取不到时返回-1
	 */
	public static long getContentLength(URL url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("HEAD");
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return -1;
			}
			// Returns -1 when the header is missing; a long keeps sizes over 2 GB correct.
			return conn.getContentLengthLong();
		} catch (IOException e) {
			return -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
