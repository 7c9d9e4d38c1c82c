/*
 * Removes a book from one user's shelf, and closes the adapter in finally even when a step throws.
 */
package com.dorvalio.readnovel.common;

import android.content.Context;

import com.dorvalio.readnovel.db.DBAdapter;
import com.dorvalio.readnovel.db.LastReadTable;

/**
 * 书架上书籍的本地数据
 */
public class FileUtils {
	/**
	 * 从该用户的书架上删掉一本书：书架关联（没有人再有它时连书籍行）、阅读记录。
	 * 本地导入书籍的文件留着。
	 */
	public static void delLocal(Context context, String aid, int type, String uid) {
		DBAdapter db = new DBAdapter(context);
		try {
			db.open();
			db.deleteGxOne1(aid, uid, type);
			// LastReadTable is not opened here; its db() connects to the shared database lazily on
			// first use.
			new LastReadTable(context).deleteLastBook(aid, uid);
		} finally {
			db.close();
		}
	}
}
