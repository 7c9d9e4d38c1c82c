/*
 * Replacement servers for the app's backends, which can't be had: one HTTP server on
 * 127.0.0.1:80 and one HTTPS server on 127.0.0.1:443 (or the address in -Dstub.ip) (self-signed key in stub-keystore.p12),
 * reached through stubs/hosts. Each backend registers its paths here. Tests and AppLauncher
 * start them in-process and stop them after.
 */
package stubs;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class StubServers {
	private static HttpServer http;
	private static HttpsServer https;

	private StubServers() {
	}

	/** Starts both servers once; later calls do nothing. */
	public static synchronized void start() throws Exception {
		if (http != null) {
			return;
		}
		String ip = System.getProperty("stub.ip", "127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(ip, 80), 0);
		https = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		register("/", new NotFoundHandler());
		// the novel backend (user.php, store.php, alipay.php)
		register("/web/", new NovelBackend());
		// the avatars users uploaded
		register("/web/logo/", new NovelBackend.Logos());
		// usage tracking
		register("/sdk/", new TrackingBackend());
		// game-centre SDK
		register(GameCenterBackend.PATH, new GameCenterBackend());
		http.setExecutor(Executors.newCachedThreadPool());
		https.setExecutor(Executors.newCachedThreadPool());
		http.start();
		https.start();
	}

	/** Serves the path on both servers. */
	private static void register(String path, HttpHandler handler) {
		http.createContext(path, handler);
		https.createContext(path, handler);
	}

	public static synchronized void stop() {
		if (http != null) {
			http.stop(0);
			https.stop(0);
			http = null;
			https = null;
		}
	}

	private static SSLContext sslContext() throws Exception {
		char[] pass = "stubpass".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream("stubs/server/stub-keystore.p12");
		try {
			ks.load(in, pass);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private static final class NotFoundHandler implements HttpHandler {
		@Override
		public void handle(com.sun.net.httpserver.HttpExchange ex) throws java.io.IOException {
			ex.sendResponseHeaders(404, -1);
			ex.close();
		}
	}
}
