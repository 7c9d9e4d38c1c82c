package com.dorvalio.readnovel.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorvalio.readnovel.beans.RDBook;

import java.util.Vector;

/**
 * 上次阅读表：每个用户每本书一行（读到的章节和位置）
 */
public class LastReadTable {
	private final Context context;
	private SQLiteDatabase db;

	public LastReadTable(Context context) {
		this.context = context;
	}

	public LastReadTable open() {
		db = DBAdapter.database(context);
		return this;
	}

	public void close() {
		db = null;
	}

	private SQLiteDatabase db() {
		if (db == null || !db.isOpen()) {
			open();
		}
		return db;
	}

	/** 该用户所有书的上次阅读记录，最近读的在前；list 先清空再填 */
	public Vector<RDBook> queryAllLastBook(Vector<RDBook> list, String uid) {
		if (list == null) {
			list = new Vector<RDBook>();
		}
		list.clear();
		Cursor c = db().query(DBAdapter.TABLE_LASTREAD, null, "uid = ?", new String[] { uid }, null,
				null, "readtime DESC");
		try {
			while (c.moveToNext()) {
				list.add(toRDBook(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** 该用户这本书的上次阅读记录，没有时为 null */
	public RDBook queryLastBookById(String aid, String uid) {
		Cursor c = db().query(DBAdapter.TABLE_LASTREAD, null, "articleid = ? AND uid = ?",
				new String[] { aid, uid }, null, null, null);
		try {
			return c.moveToFirst() ? toRDBook(c) : null;
		} finally {
			c.close();
		}
	}

	/** 记下该用户这本书读到的地方（阅读页退出时调用） */
	public void saveLastBook(RDBook rd, String uid) {
		ContentValues cv = new ContentValues();
		cv.put("articleid", rd.getArticleId());
		cv.put("uid", uid);
		cv.put("textid", rd.getTextId());
		cv.put("texttitle", rd.getTextTitle());
		cv.put("isvip", rd.getIsVip());
		cv.put("posi", rd.getPosi());
		cv.put("bookfile", rd.getBookFile());
		cv.put("readtime", System.currentTimeMillis());
		if (db().update(DBAdapter.TABLE_LASTREAD, cv, "articleid = ? AND uid = ?",
				new String[] { rd.getArticleId(), uid }) == 0) {
			db().insert(DBAdapter.TABLE_LASTREAD, null, cv);
		}
	}

	/** 书从书架上删掉时，删掉它的阅读记录 */
	public int deleteLastBook(String aid, String uid) {
		return db().delete(DBAdapter.TABLE_LASTREAD, "articleid = ? AND uid = ?",
				new String[] { aid, uid });
	}

	private static RDBook toRDBook(Cursor c) {
		RDBook rd = new RDBook();
		rd.setArticleId(c.getString(c.getColumnIndex("articleid")));
		rd.setTextId(c.getString(c.getColumnIndex("textid")));
		rd.setTextTitle(c.getString(c.getColumnIndex("texttitle")));
		rd.setIsVip(c.getInt(c.getColumnIndex("isvip")));
		rd.setPosi(c.getInt(c.getColumnIndex("posi")));
		rd.setBookFile(c.getString(c.getColumnIndex("bookfile")));
		return rd;
	}
}
