/*
 * Shows network images in ImageViews, with one loader per cache directory. show puts the default
 * image up and checks an in-memory map. On a miss it hands the work to a two-thread pool, which
 * reads the file named by EncodeUtils.md5 of the url from the cache directory or downloads and
 * saves it, then decodes it and posts it to the main thread. The targets map records the latest
 * url for each view, so a reply to an older request is dropped.
 */
package com.readnovel.base.sync.img;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.readnovel.base.util.EncodeUtils;
import com.readnovel.base.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络图片加载：先显示默认图，再从内存、缓存目录或网络取图后显示。每个缓存目录一个实例。
 */
public class EasyImageLoader {

	/**
	 * Keyed by the directory string as given, so two spellings of one path get separate loaders,
	 * caches and pools.
	 */
	private static final Map<String, EasyImageLoader> instances = new HashMap<String, EasyImageLoader>();

	private final File cacheDir;
	private final Map<String, Bitmap> memory = new HashMap<String, Bitmap>();
	/** 每个ImageView最后要显示的地址，旧的请求回来时不再覆盖 */
	private final Map<ImageView, String> targets = new WeakHashMap<ImageView, String>();
	private final ExecutorService pool = Executors.newFixedThreadPool(2);
	private final Handler handler = new Handler(Looper.getMainLooper());

	private EasyImageLoader(String dir) {
		this.cacheDir = new File(dir);
	}

	public static synchronized EasyImageLoader getInstance(String dir) {
		EasyImageLoader loader = instances.get(dir);
		if (loader == null) {
			loader = new EasyImageLoader(dir);
			instances.put(dir, loader);
		}
		return loader;
	}

	/**
	 * 在iv上显示url的图片；取图期间及取图失败时显示defaultRes。须在主线程调用。
	 */
	public void show(final String url, final ImageView iv, final int defaultRes) {
		synchronized (targets) {
			// Recorded before the empty and memory checks, so a pending load for the view's
			// previous url no longer matches and is not shown.
			targets.put(iv, url);
		}
		if (url == null || url.trim().length() == 0) {
			iv.setImageResource(defaultRes);
			return;
		}
		Bitmap cached;
		synchronized (memory) {
			cached = memory.get(url);
		}
		if (cached != null) {
			iv.setImageBitmap(cached);
			return;
		}
		iv.setImageResource(defaultRes);
		pool.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url);
				if (bitmap == null) {
					return;
				}
				synchronized (memory) {
					memory.put(url, bitmap);
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						String current;
						synchronized (targets) {
							current = targets.get(iv);
						}
						// Runs on the main thread; a view that was rebound to another url, or to
						// none, keeps its newer image.
						if (url.equals(current)) {
							iv.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap load(String url) {
		File file = new File(cacheDir, EncodeUtils.md5(url));
		try {
			byte[] data;
			if (file.exists()) {
				data = FileUtils.readBytes(new FileInputStream(file));
			} else {
				data = download(url);
				if (data == null) {
					return null;
				}
				// If the directory cannot be made, the image is still decoded and returned, just
				// not saved.
				if (cacheDir.exists() || cacheDir.mkdirs()) {
					OutputStream out = new FileOutputStream(file);
					try {
						out.write(data);
					} finally {
						out.close();
					}
				}
			}
			// decodeByteArray returns null for data that is not an image, and show treats that
			// like a failed load.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IOException e) {
			return null;
		}
	}

	private static byte[] download(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return FileUtils.readBytes(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}
}
