/*
 * Gives each table class a lazily obtained handle to the process-wide database, plus cursor
 * helpers that always close their cursor, even when a Row throws. Subclasses call db() for every
 * statement, so a handle dropped by close() or closed by a helper swap is fetched again on next
 * use.
 */
package com.dorvalio.readnovel.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

/**
 * DBAdapter 与 LastReadTable 共用的部分：都用 DBAdapter.database() 的那一个连接（close() 只放开本对象的引用），
 * 以及把查询结果读成对象或数字。
 */
abstract class SharedConnection {
	/** 游标的当前行转成一个对象 */
	interface Row<T> {
		T read(Cursor c);
	}

	private final Context context;
	private SQLiteDatabase db;

	SharedConnection(Context context) {
		this.context = context;
	}

	/** 取得共用的连接 */
	void connect() {
		db = DBAdapter.database(context);
	}

	public void close() {
		// A later query through db() reconnects, so a closed instance still works.
		db = null;
	}

	SQLiteDatabase db() {
		// Also reconnects when the helper closed the database after an Application change.
		if (db == null || !db.isOpen()) {
			connect();
		}
		return db;
	}

	/** list 先清空（为 null 时新建），再填入查询到的每一行 */
	<T> Vector<T> queryRows(Vector<T> list, Row<T> row, String sql, String[] args) {
		if (list == null) {
			list = new Vector<T>();
		}
		// The caller's list is cleared first, so its old contents are lost even if the query then
		// throws.
		list.clear();
		Cursor c = db().rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				list.add(row.read(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** 查询到的第一行；没有时为 null */
	<T> T queryRow(Row<T> row, String sql, String[] args) {
		Cursor c = db().rawQuery(sql, args);
		try {
			// Only the first row is read; any further rows are ignored.
			return c.moveToFirst() ? row.read(c) : null;
		} finally {
			c.close();
		}
	}

	/** 查询到的第一行第一列的数；没有行时为 0 */
	long queryLong(String sql, String[] args) {
		Cursor c = db().rawQuery(sql, args);
		try {
			// Example: COUNT(*) always yields one row, while a SELECT of lastupdate for a missing
			// book yields none and so returns 0.
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}
}
