/*
 * Builds a bookshelf entry for an imported local file and stores it. It writes one book row per
 * article id and one row linking that id to a user, inserting each only if it is missing.
 */
package com.dorvalio.readnovel.task;

import android.app.Activity;

import com.dorvalio.readnovel.beans.BFBook;
import com.dorvalio.readnovel.db.DBAdapter;

/**
 * 把本地的书籍文件放到书架上
 */
public class AddLocalBookToShelf {
	private static int seq = 0;

	/** 本地书籍的 id，不会与网上书籍的数字 id 相同 */
	public static synchronized String generateArticleId() {
		// seq cycles from 1 to 999 and then 0. The method is synchronized, so two calls in the
		// same millisecond get different suffixes.
		seq = (seq + 1) % 1000;
		return "local" + System.currentTimeMillis() + "_" + seq;
	}

	/**
	 * 以 aid 把 path 处的文件放到 uid 的书架上（来源 localimport），返回这本书。
	 * db 为 null 时自己打开一个。
	 */
	public static BFBook addLocalBookToShelf(Activity activity, DBAdapter db, String aid,
			String title, String path, String uid) {
		BFBook book = new BFBook();
		book.setArticleid(aid);
		book.setTitle(title);
		book.setSource("localimport");
		book.setBookURL(path);
		book.setBookFile(path);
		int dot = path.lastIndexOf('.');
		if (dot >= 0) {
			// Takes the extension after the last dot, lower-cased: "a.TXT" gives "txt". With no
			// dot, the file type stays unset.
			book.setFileType(path.substring(dot + 1).toLowerCase());
		}
		DBAdapter adapter = db != null ? db : new DBAdapter(activity);
		try {
			adapter.open();
			if (!adapter.exitBookBF1(aid)) {
				adapter.insertBook(book);
			}
			if (!adapter.exitBookGx(aid, uid)) {
				adapter.insertGx(aid, uid, 0);
			}
		} finally {
			// An adapter passed in belongs to the caller and stays open.
			if (db == null) {
				adapter.close();
			}
		}
		return book;
	}
}
