/*
 * Loads images by URL off the main thread. A two-thread pool checks the cache path from
 * FilePaths.getImagePath, downloads into it when the file is absent, decodes it and posts the
 * Bitmap to the main looper. Failures only log, so callers get no callback at all on error.
 * Downloads are written to a ".tmp" file and renamed into place, so the cache path holds a file
 * only after a whole body was written.
 */
package cn.mibetia.gamecenter.api2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import cn.mibetia.gamecenter.config.GameCenterSdk;
import cn.mibetia.gamecenter.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 广告图片加载：先找本地缓存（FilePaths.getImagePath），没有时下载保存；图片在主线程交回
 */
public class AdImageLoader {

	private static final String TAG = AdImageLoader.class.getSimpleName();
	private static AdImageLoader instance;
	/**
	 * At most two loads run at once; further requests wait in the queue.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(2);

	public interface ImageLoadCallback {
		void onImageLoaded(String tag, String url, Bitmap bitmap);
	}

	/**
	 * Adds nothing to ImageLoadCallback; either type can be passed to loadImage.
	 */
	public interface AdImageLoadCallback extends ImageLoadCallback {
	}

	public static synchronized AdImageLoader getInstance() {
		if (instance == null) {
			instance = new AdImageLoader();
		}
		return instance;
	}

	/**
	 * 加载成功时回调（主线程），失败只记录日志
	 */
	public void loadImage(Context context, final String tag, final String url,
			final ImageLoadCallback callback) {
		final String path = FilePaths.getImagePath(context, GameCenterSdk.IMAGE_DIR, url);
		final Handler handler = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {

			@Override
			public void run() {
				File file = new File(path);
				// A cached file skips the network; the download runs only when the file is
				// missing.
				if (!file.exists() && !download(url, file)) {
					return;
				}
				final Bitmap bitmap = BitmapFactory.decodeFile(path);
				if (bitmap == null) {
					Logger.e(TAG, "图片无法解码:" + url);
					// An undecodable file is deleted so the next call downloads it again instead
					// of failing every time.
					file.delete();
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onImageLoaded(tag, url, bitmap);
					}
				});
			}
		});
	}

	private static boolean download(String url, File file) {
		File tmp = new File(file.getPath() + ".tmp");
		HttpURLConnection conn = null;
		try {
			// Creates the cache directory on first use.
			file.getParentFile().mkdirs();
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Logger.e(TAG, "图片下载失败 " + conn.getResponseCode() + ":" + url);
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
			// A failed rename returns false and is treated like a failed download.
			return tmp.renameTo(file);
		} catch (Exception e) {
			Logger.e(TAG, "图片下载失败:" + url + " " + e);
			// Drops a partly written temp file.
			tmp.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
