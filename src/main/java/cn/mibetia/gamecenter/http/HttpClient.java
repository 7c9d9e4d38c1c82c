/*
 * Posts form parameters to a URL on a cached thread pool and hands the outcome to a
 * ResponseListener on the main thread. sendRequest checks connectivity first, builds the body with
 * encodeBody and sends it with headers saying how it was encoded. It then reads the whole response
 * text with readAll. Non-200 codes and exceptions go through deliverError with an ErrorCodes
 * value, so each request ends in one onResponse or one onError call.
 */
package cn.mibetia.gamecenter.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import cn.mibetia.gamecenter.api.ResponseListener;
import cn.mibetia.gamecenter.config.ErrorCodes;
import cn.mibetia.gamecenter.util.Logger;
import cn.mibetia.gamecenter.util.NetworkUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 接口请求：参数以表单形式POST，在后台线程发送，结果回到主线程交给 ResponseListener。
 * <br>
 * isEncrypt 时表单用AES加密（前16字节为向量），isBase64 时再做Base64编码；
 * 请求头 X-Encrypt、X-Base64 告诉服务器如何还原。
 */
public class HttpClient {

	private static final String TAG = HttpClient.class.getSimpleName();

	public static final String HEADER_ENCRYPT = "X-Encrypt";
	public static final String HEADER_BASE64 = "X-Base64";
	public static final int CONNECT_TIMEOUT = 10000;
	public static final int READ_TIMEOUT = 20000;

	/** 请求加密的密钥（与服务器约定，AES-128） */
	private static final byte[] ENCRYPT_KEY = "gc-sdk-req-key16".getBytes();

	/**
	 * Each concurrent request gets its own thread; idle threads are reused.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * 发送请求
	 * 
	 * @param headers 附加的请求头，可为null
	 * @param model 原样交回 listener.onResponse 的对象，可为null
	 */
	public void sendRequest(final Context context, final String url,
			final Map<String, String> params, final Map<String, String> headers,
			final Object model, final ResponseListener listener, final String charset,
			final boolean isEncrypt, final boolean isBase64) {
		final Handler handler = new Handler(Looper.getMainLooper());
		// Offline requests fail without touching the network, yet still report through the
		// handler, so the listener is always called later, never inside sendRequest.
		if (!NetworkUtil.isNetworkAvailable(context)) {
			deliverError(handler, listener, ErrorCodes.ERROR_NETWORK, new IOException("网络不可用"));
			return;
		}
		executor.execute(new Runnable() {

			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					byte[] body = encodeBody(params, charset, isEncrypt, isBase64);
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setConnectTimeout(CONNECT_TIMEOUT);
					conn.setReadTimeout(READ_TIMEOUT);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
					conn.setRequestProperty(HEADER_ENCRYPT, isEncrypt ? "1" : "0");
					conn.setRequestProperty(HEADER_BASE64, isBase64 ? "1" : "0");
					// Extra headers are set after the defaults, so they can replace them.
					if (headers != null) {
						for (Map.Entry<String, String> h : headers.entrySet()) {
							conn.setRequestProperty(h.getKey(), h.getValue());
						}
					}
					OutputStream out = conn.getOutputStream();
					out.write(body);
					out.close();
					int code = conn.getResponseCode();
					if (code != HttpURLConnection.HTTP_OK) {
						Logger.e(TAG, "服务器返回 " + code + ": " + url);
						// 5xx codes map to ERROR_SERVER and every other non-200 code to
						// ERROR_CLIENT, e.g. 503 gives server and 404 gives client.
						deliverError(handler, listener, code >= 500 ? ErrorCodes.ERROR_SERVER
								: ErrorCodes.ERROR_CLIENT, new IOException("HTTP " + code));
						return;
					}
					final String ret = readAll(conn.getInputStream(), charset);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onResponse(ret, model);
						}
					});
				} catch (SocketTimeoutException e) {
					deliverError(handler, listener, ErrorCodes.ERROR_TIMEOUT, e);
				} catch (IOException e) {
					deliverError(handler, listener, ErrorCodes.ERROR_NETWORK, e);
				} catch (Exception e) {
					deliverError(handler, listener, ErrorCodes.ERROR_LOCAL, e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}

	private static void deliverError(Handler handler, final ResponseListener listener,
			final int code, final Exception e) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onError(code, e);
			}
		});
	}

	private static byte[] encodeBody(Map<String, String> params, String charset,
			boolean isEncrypt, boolean isBase64) throws Exception {
		StringBuilder sb = new StringBuilder();
		// params must not be null; null values are sent as empty strings. Example: {a=1, b=x y}
		// becomes "a=1&b=x+y", in the map's iteration order.
		for (Map.Entry<String, String> p : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			String value = p.getValue() == null ? "" : p.getValue();
			sb.append(URLEncoder.encode(p.getKey(), charset)).append('=')
					.append(URLEncoder.encode(value, charset));
		}
		byte[] body = sb.toString().getBytes(charset);
		if (isEncrypt) {
			// A fresh random 16-byte IV for every request is prepended to the ciphertext so the
			// server can read it first. With PKCS5 padding a 20-byte form becomes 32 bytes of
			// ciphertext, for a 48-byte body.
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ENCRYPT_KEY, "AES"), new IvParameterSpec(iv));
			byte[] enc = cipher.doFinal(body);
			body = new byte[iv.length + enc.length];
			System.arraycopy(iv, 0, body, 0, iv.length);
			System.arraycopy(enc, 0, body, iv.length, enc.length);
		}
		if (isBase64) {
			// Base64 is applied last, over IV plus ciphertext when both flags are set; NO_WRAP
			// keeps line breaks out of the body.
			body = Base64.encode(body, Base64.NO_WRAP);
		}
		return body;
	}

	private static String readAll(InputStream in, String charset) throws IOException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			// The bytes are decoded only after all have been read, so a multi-byte character split
			// across reads is not broken.
			return bos.toString(charset);
		} finally {
			in.close();
		}
	}
}
