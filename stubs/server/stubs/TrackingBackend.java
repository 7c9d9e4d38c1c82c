/*
 * Stands in for the usage-tracking server (com.prilelor.core, Global.uploadServerUrl =
 * http://tracking.prilelor.example/sdk/upload). Each POST body is Base64 text of a gzipped
 * "key=value&key=value" message whose values are AES-wrapped (DataWrap, the SDK's key); the
 * server unwraps it and stores the fields, which tests read through received().
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public final class TrackingBackend implements HttpHandler {
	private static final byte[] KEY = "YOUR_AES_KEY_16B".getBytes(StandardCharsets.UTF_8);
	private static final List<Map<String, String>> RECEIVED = new ArrayList<Map<String, String>>();

	/** The messages stored so far, each as its unwrapped fields, in arrival order. */
	public static synchronized List<Map<String, String>> received() {
		return new ArrayList<Map<String, String>>(RECEIVED);
	}

	public static synchronized void clear() {
		RECEIVED.clear();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int status;
		try {
			if (!"POST".equals(ex.getRequestMethod()) || !"/sdk/upload".equals(ex.getRequestURI().getPath())) {
				status = 404;
			} else {
				Map<String, String> fields = parse(readAll(ex.getRequestBody()));
				synchronized (TrackingBackend.class) {
					RECEIVED.add(fields);
				}
				status = 200;
			}
		} catch (Exception e) {
			status = 400;
		}
		byte[] out = (status == 200 ? "ok" : "error").getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static Map<String, String> parse(byte[] body) throws Exception {
		byte[] gz = Base64.getDecoder().decode(new String(body, StandardCharsets.UTF_8).trim());
		String text = new String(readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(gz))),
				StandardCharsets.UTF_8);
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(pair.substring(0, eq), unwrap(pair.substring(eq + 1)));
			}
		}
		return fields;
	}

	private static String unwrap(String value) throws Exception {
		if (value.isEmpty()) {
			return "";
		}
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
		return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		in.close();
		return bos.toByteArray();
	}
}
