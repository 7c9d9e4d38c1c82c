/*
 * Stores each user's reading position per book in the last-read table, using DBAdapter's single
 * database through SharedConnection. saveLastBook updates the row for articleid and uid, or
 * inserts one, and stamps readtime so that queryAllLastBook can list the most recent first.
 */
package com.dorvalio.readnovel.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dorvalio.readnovel.beans.RDBook;

import java.util.Vector;

/**
 * 上次阅读表：每个用户每本书一行（读到的章节和位置）
 */
public class LastReadTable extends SharedConnection {
	public LastReadTable(Context context) {
		super(context);
	}

	public LastReadTable open() {
		connect();
		return this;
	}

	/** 该用户所有书的上次阅读记录，最近读的在前；list 先清空再填 */
	public Vector<RDBook> queryAllLastBook(Vector<RDBook> list, String uid) {
		// Orders by readtime, which every save refreshes, not by row id.
		return queryRows(list, RD_BOOK, "SELECT * FROM " + DBAdapter.TABLE_LASTREAD
				+ " WHERE uid = ? ORDER BY readtime DESC", new String[] { uid });
	}

	/** 该用户这本书的上次阅读记录，没有时为 null */
	public RDBook queryLastBookById(String aid, String uid) {
		return queryRow(RD_BOOK, "SELECT * FROM " + DBAdapter.TABLE_LASTREAD
				+ " WHERE articleid = ? AND uid = ?", new String[] { aid, uid });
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
		// Because readtime is refreshed on every save, reopening a book moves it to the front of
		// queryAllLastBook.
		cv.put("readtime", System.currentTimeMillis());
		// Updating first and inserting only when zero rows changed avoids a second row for the
		// same book and user; the table has no unique constraint to do this.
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

	/**
	 * readtime and uid are not read back; the caller already knows the uid.
	 */
	private static final Row<RDBook> RD_BOOK = new Row<RDBook>() {
		@Override
		public RDBook read(Cursor c) {
			RDBook rd = new RDBook();
			rd.setArticleId(c.getString(c.getColumnIndex("articleid")));
			rd.setTextId(c.getString(c.getColumnIndex("textid")));
			rd.setTextTitle(c.getString(c.getColumnIndex("texttitle")));
			rd.setIsVip(c.getInt(c.getColumnIndex("isvip")));
			rd.setPosi(c.getInt(c.getColumnIndex("posi")));
			rd.setBookFile(c.getString(c.getColumnIndex("bookfile")));
			return rd;
		}
	};
}
