/*
 * Puts bundled books on the guest shelf ("-1"). Each asset under initbooks whose first line
 * matches a wanted title is copied to the app's files directory and registered as a local import.
 * The paths already on the shelf are loaded once into a set, so repeated runs skip books that were
 * already placed. One DBAdapter stays open for the whole pass and is closed in finally.
 */
package com.readnovel.singlebook;

import android.content.res.AssetManager;
import android.support.v4.app.FragmentActivity;

import com.dorvalio.readnovel.beans.BFBook;
import com.dorvalio.readnovel.db.DBAdapter;
import com.dorvalio.readnovel.task.AddLocalBookToShelf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * 随应用带的书（assets/initbooks/，每个文件第一行是书名）：首次启动时放到游客的书架上
 */
public class InitLocalBook {
	public static final String ASSET_DIR = "initbooks";

	/**
	 * 把书名在 names 中的书复制到应用目录，作为本地书籍放到游客（"-1"）书架上；已在书架上的不再放。
	 */
	public static void initLocalBookWithSex(FragmentActivity activity, List<String> names) {
		if (activity == null || names == null || names.isEmpty()) {
			return;
		}
		AssetManager assets = activity.getAssets();
		File dir = new File(activity.getFilesDir(), ASSET_DIR);
		DBAdapter db = new DBAdapter(activity);
		try {
			db.open();
			Set<String> onShelf = new HashSet<String>();
			// Shelf entries are matched by stored path, so a book is skipped only when its copy
			// path equals getBookURL exactly.
			for (BFBook book : db.queryBFDataBySource(new Vector<BFBook>(), "-1", "localimport")) {
				onShelf.add(book.getBookURL());
			}
			String[] files = assets.list(ASSET_DIR);
			for (int i = 0; files != null && i < files.length; i++) {
				String asset = ASSET_DIR + "/" + files[i];
				String title = readTitle(assets, asset);
				// Assets whose first line is missing or not in names are left uncopied.
				if (title == null || !names.contains(title)) {
					continue;
				}
				File file = new File(dir, files[i]);
				if (onShelf.contains(file.getPath())) {
					continue;
				}
				copy(assets, asset, file);
				AddLocalBookToShelf.addLocalBookToShelf(activity, db,
						AddLocalBookToShelf.generateArticleId(), title, file.getPath(), "-1");
			}
		} catch (IOException e) {
			// An I/O error stops the whole pass; books handled before it stay on the shelf.
			e.printStackTrace();
		} finally {
			db.close();
		}
	}

	private static String readTitle(AssetManager assets, String asset) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open(asset),
				"UTF-8"));
		try {
			String line = reader.readLine();
			// Trimmed so that the title compares equal to the entries in names despite surrounding
			// whitespace.
			return line == null ? null : line.trim();
		} finally {
			reader.close();
		}
	}

	private static void copy(AssetManager assets, String asset, File file) throws IOException {
		file.getParentFile().mkdirs();
		InputStream in = assets.open(asset);
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
