/*
 * Sends one POST of the body as UTF-8 text, with 15-second connect and read timeouts, and reports
 * whether the server answered 200. Any other status or any exception gives false, so callers can
 * only tell success from failure.
 */
package com.prilelor.core.utility;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a message body to the upload server.
 */
public class HttpHelper {

    private static final int TIMEOUT = 15000;

    /**
     * Returns true when the server answers 200.
     */
    public static boolean postData(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            byte[] data = body.getBytes("UTF-8");
            // Fixed-length streaming sends the byte count up front instead of buffering the whole
            // body.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }
            int code = conn.getResponseCode();
            // HttpURLConnection gives no input stream for 4xx or 5xx, so the error stream is used
            // there. Either body is read to the end and dropped.
            InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                byte[] buf = new byte[1024];
                while (in.read(buf) != -1) {
                }
                in.close();
            }
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
