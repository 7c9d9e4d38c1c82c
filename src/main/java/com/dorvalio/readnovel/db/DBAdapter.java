/*
 * Provides the app's SQLite storage for shelf books, per-user shelf links, last-read positions and
 * search history. One DatabaseHelper per Application context creates the schema, and every adapter
 * and LastReadTable reaches that one database through SharedConnection. Shelf queries join the
 * book table to the link table on articleid and filter by uid, so a book row is shared while each
 * user owns only links. Deleting the last link removes the book row, and updateUid moves guest
 * links to a signed-in uid.
 */
package com.dorvalio.readnovel.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvalio.readnovel.beans.BFBook;
import com.dorvalio.readnovel.beans.SearchHistroyBean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

/**
 * 应用数据库：书架（书籍表 + 每个用户的书架关联表）、上次阅读、搜索历史。
 * 游客的书架用 uid "-1"。所有 DBAdapter 共用一个连接，close() 只放开本对象的引用。
 */
public class DBAdapter extends SharedConnection {
	public static final String DB_NAME = "readnovel.db";
	/**
	 * Raising this runs onUpgrade, which only re-runs the CREATE IF NOT EXISTS statements, so
	 * existing tables keep their columns.
	 */
	public static final int DB_VERSION = 1;

	/** 书籍表，多个用户共用一行 */
	public static final String TABLE_BOOK = "bookshelf";
	/** 书架关联表：哪个用户的书架上有哪本书，type 0 为书架收藏 */
	public static final String TABLE_GX = "bookshelf_gx";
	/** 上次阅读表 */
	public static final String TABLE_LASTREAD = "lastread";
	/** 搜索历史表 */
	public static final String TABLE_SEARCH = "search_history";

	/**
	 * Every statement uses IF NOT EXISTS, so it can run again on a database that already has some
	 * tables. articleid is UNIQUE in the book table, so a second insert of the same book is
	 * rejected.
	 */
	static final String[] SCHEMA = {
			"CREATE TABLE IF NOT EXISTS " + TABLE_BOOK + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, articleid TEXT NOT NULL UNIQUE, "
					+ "title TEXT, author TEXT, imageurl TEXT, source TEXT, bookurl TEXT, bookfile TEXT, "
					+ "finishflag TEXT, filetype TEXT, isfromweb INTEGER DEFAULT 0, isonline INTEGER DEFAULT 0, "
					+ "isup INTEGER DEFAULT 0, updatenumber INTEGER DEFAULT 0, lastupdate INTEGER DEFAULT 0)",
			"CREATE TABLE IF NOT EXISTS " + TABLE_GX + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, articleid TEXT NOT NULL, uid TEXT NOT NULL, "
					+ "type INTEGER DEFAULT 0, addtime INTEGER)",
			"CREATE TABLE IF NOT EXISTS " + TABLE_LASTREAD + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, articleid TEXT NOT NULL, uid TEXT NOT NULL, "
					+ "textid TEXT, texttitle TEXT, isvip INTEGER DEFAULT 0, posi INTEGER DEFAULT 0, "
					+ "bookfile TEXT, readtime INTEGER)",
			"CREATE TABLE IF NOT EXISTS " + TABLE_SEARCH + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT, time TEXT, uid TEXT)" };

	/**
	 * This helper is replaced only when a different Application context asks for it; access goes
	 * through the class lock in database().
	 */
	private static DatabaseHelper helper;
	private static Context helperContext;

	public DBAdapter(Context context) {
		super(context);
	}

	static synchronized SQLiteDatabase database(Context context) {
		Context app = context.getApplicationContext();
		// The contexts are compared by identity after taking the application context, so all
		// activities of one app share one helper.
		if (helper == null || helperContext != app) {
			// 换了 Application（如测试中每次新建）就换一个连接
			if (helper != null) {
				// Closing the old helper closes its database. Existing instances notice this
				// through isOpen() in db() and reconnect.
				helper.close();
			}
			helper = new DatabaseHelper(app);
			helperContext = app;
		}
		// getWritableDatabase opens the file on first use, running onCreate or onUpgrade, and
		// afterwards returns the same open database.
		return helper.getWritableDatabase();
	}

	public DBAdapter open() {
		// Calling open() is optional: every query goes through db(), which connects lazily.
		connect();
		return this;
	}

	/** 某用户书架上的书，新加入的在前；list 先清空再填 */
	public Vector<BFBook> queryMyBFData(Vector<BFBook> list, String uid) {
		// Sorting by the link's _id descending puts the most recently added book first.
		return queryRows(list, BOOK, "SELECT b.* FROM " + TABLE_BOOK + " b JOIN " + TABLE_GX
				+ " g ON b.articleid = g.articleid WHERE g.uid = ? ORDER BY g._id DESC",
				new String[] { uid });
	}

	public long queryMyBFCount(String uid) {
		// Counts link rows for the uid, giving 0 for an empty shelf.
		return queryLong("SELECT COUNT(*) FROM " + TABLE_GX + " WHERE uid = ?",
				new String[] { uid });
	}

	/** 某用户书架上来源为 source 的书 */
	public Vector<BFBook> queryBFDataBySource(Vector<BFBook> list, String uid, String source) {
		return queryRows(list, BOOK, "SELECT b.* FROM " + TABLE_BOOK + " b JOIN " + TABLE_GX
				+ " g ON b.articleid = g.articleid WHERE g.uid = ? AND b.source = ? ORDER BY g._id DESC",
				new String[] { uid, source });
	}

	public BFBook queryBook(String aid) {
		return queryRow(BOOK, "SELECT * FROM " + TABLE_BOOK + " WHERE articleid = ?",
				new String[] { aid });
	}

	/** 书籍表里是否已有这本书 */
	public boolean exitBookBF1(String aid) {
		// True even when the book sits only on another user's shelf.
		return count(TABLE_BOOK, "articleid = ?", new String[] { aid }) > 0;
	}

	public long insertBook(BFBook book) {
		// Writes every column from the bean and returns the new row id, or -1 when the articleid
		// already exists, because that column is unique.
		return db().insert(TABLE_BOOK, null, toValues(book));
	}

	/** 用 book 中不为空的书名、作者、封面更新书籍表 */
	public int updateBF(BFBook book, String aid, Context context) {
		if (book == null) {
			return 0;
		}
		ContentValues cv = new ContentValues();
		// Null or empty strings are skipped, so a partial answer never blanks stored values.
		// Example: title "X", author "" and a null image update only the title.
		if (book.getTitle() != null && !"".equals(book.getTitle())) {
			cv.put("title", book.getTitle());
		}
		if (book.getAuthor() != null && !"".equals(book.getAuthor())) {
			cv.put("author", book.getAuthor());
		}
		if (book.getImageUrl() != null && !"".equals(book.getImageUrl())) {
			cv.put("imageurl", book.getImageUrl());
		}
		// With nothing to write, this returns 0 without touching the database, the same value as
		// when no row matches aid.
		if (cv.size() == 0) {
			return 0;
		}
		return db().update(TABLE_BOOK, cv, "articleid = ?", new String[] { aid });
	}

	public long getLastUpdateTime(String aid) {
		// Returns 0 when the book has no row, which looks the same as a stored 0.
		return queryLong("SELECT lastupdate FROM " + TABLE_BOOK + " WHERE articleid = ?",
				new String[] { aid });
	}

	/** 设置更新标志和新增章节数，(aid,0,0) 清除标志 */
	public int isNeedUp(String aid, int isUp, int updatenumber) {
		ContentValues cv = new ContentValues();
		cv.put("isup", isUp);
		cv.put("updatenumber", updatenumber);
		// The flag lives on the shared book row, so every user with this book on their shelf sees
		// it.
		return db().update(TABLE_BOOK, cv, "articleid = ?", new String[] { aid });
	}

	/** 记下最新章节时间，返回改动的行数 */
	public long upLasttime(String aid, long lastupdate) {
		ContentValues cv = new ContentValues();
		cv.put("lastupdate", lastupdate);
		return db().update(TABLE_BOOK, cv, "articleid = ?", new String[] { aid });
	}

	/** 该用户书架上是否有这本书 */
	public boolean exitBookGx(String aid, String uid) {
		return count(TABLE_GX, "articleid = ? AND uid = ?", new String[] { aid, uid }) > 0;
	}

	public long insertGx(String aid, String uid, int type) {
		ContentValues cv = new ContentValues();
		cv.put("articleid", aid);
		cv.put("uid", uid);
		cv.put("type", type);
		// Shelf ordering uses the link's _id, not this time stamp.
		cv.put("addtime", System.currentTimeMillis());
		return db().insert(TABLE_GX, null, cv);
	}

	/** 从该用户的书架上拿掉这本书；没有人的书架上再有它时，书籍表里的行也删掉 */
	public int deleteGxOne1(String aid, String uid, int type) {
		// Only a link with the matching type is removed; a link of another type keeps the book row
		// alive.
		int n = db().delete(TABLE_GX, "articleid = ? AND uid = ? AND type = ?",
				new String[] { aid, uid, String.valueOf(type) });
		// Counts links of every user and type. Example: users A and B hold the book; after A
		// deletes it the count is 1 and the row stays, and after B deletes it the count is 0 and
		// the row goes.
		if (count(TABLE_GX, "articleid = ?", new String[] { aid }) == 0) {
			db().delete(TABLE_BOOK, "articleid = ?", new String[] { aid });
		}
		return n;
	}

	/**
	 * 游客（"-1"）书架上的书并入该用户的书架，返回并入的非本地导入书籍的 id（要同步到服务器）。
	 */
	public HashSet<String> updateUid(String uid) {
		HashSet<String> ids = new HashSet<String>();
		// A null uid or the guest itself has nothing to merge, so the result is an empty set.
		if (uid == null || "-1".equals(uid)) {
			return ids;
		}
		Vector<BFBook> guest = queryMyBFData(new Vector<BFBook>(), "-1");
		for (BFBook book : guest) {
			String aid = book.getArticleid();
			// When the user already has the book, the guest link is dropped rather than moved, and
			// the id is not reported.
			if (exitBookGx(aid, uid)) {
				db().delete(TABLE_GX, "articleid = ? AND uid = ?", new String[] { aid, "-1" });
				continue;
			}
			ContentValues cv = new ContentValues();
			cv.put("uid", uid);
			// The uid is updated in place, so the link keeps its _id and the book keeps its
			// position in the shelf order.
			db().update(TABLE_GX, cv, "articleid = ? AND uid = ?", new String[] { aid, "-1" });
			// Books whose source is localimport are moved but not reported.
			if (!"localimport".equals(book.getSource())) {
				ids.add(aid);
			}
		}
		return ids;
	}

	/** 搜索历史，先搜的在前 */
	public List<SearchHistroyBean> querySearchHistroy() {
		List<SearchHistroyBean> list = new ArrayList<SearchHistroyBean>();
		Cursor c = db().query(TABLE_SEARCH, new String[] { "content", "time", "uid" }, null, null,
				null, null, "_id ASC");
		try {
			while (c.moveToNext()) {
				SearchHistroyBean bean = new SearchHistroyBean();
				bean.setContent(c.getString(0));
				bean.setTime(c.getString(1));
				bean.setUid(c.getString(2));
				list.add(bean);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** 记一条搜索历史；同样的内容只留最新的一条 */
	public long addSearchResult(SearchHistroyBean bean) {
		// A null bean or null content returns -1, the same value insert() gives on failure.
		if (bean == null || bean.getContent() == null) {
			return -1;
		}
		// Deleting first keeps one row per content. The match is exact, so text that differs in
		// case or spacing counts as a different search.
		db().delete(TABLE_SEARCH, "content = ?", new String[] { bean.getContent() });
		ContentValues cv = new ContentValues();
		cv.put("content", bean.getContent());
		cv.put("time", bean.getTime());
		cv.put("uid", bean.getUid());
		return db().insert(TABLE_SEARCH, null, cv);
	}

	private long count(String table, String where, String[] args) {
		// where is concatenated into the SQL, so only fixed conditions with ? placeholders from
		// this class are passed in.
		return queryLong("SELECT COUNT(*) FROM " + table + " WHERE " + where, args);
	}

	private static ContentValues toValues(BFBook book) {
		ContentValues cv = new ContentValues();
		cv.put("articleid", book.getArticleid());
		cv.put("title", book.getTitle());
		cv.put("author", book.getAuthor());
		cv.put("imageurl", book.getImageUrl());
		cv.put("source", book.getSource());
		cv.put("bookurl", book.getBookURL());
		cv.put("bookfile", book.getBookFile());
		cv.put("finishflag", book.getFinishFlag());
		cv.put("filetype", book.getFileType());
		cv.put("isfromweb", book.getIsFromWeb());
		cv.put("isonline", book.getIsonline());
		cv.put("isup", book.getIsUp());
		cv.put("updatenumber", book.getUpdatenumber());
		cv.put("lastupdate", book.getLastupdate());
		return cv;
	}

	/**
	 * Columns are read by name, so this works for both SELECT * and the b.* joins.
	 */
	private static final Row<BFBook> BOOK = new Row<BFBook>() {
		@Override
		public BFBook read(Cursor c) {
			BFBook book = new BFBook();
			book.setArticleid(c.getString(c.getColumnIndex("articleid")));
			book.setTitle(c.getString(c.getColumnIndex("title")));
			book.setAuthor(c.getString(c.getColumnIndex("author")));
			book.setImageUrl(c.getString(c.getColumnIndex("imageurl")));
			book.setSource(c.getString(c.getColumnIndex("source")));
			book.setBookURL(c.getString(c.getColumnIndex("bookurl")));
			book.setBookFile(c.getString(c.getColumnIndex("bookfile")));
			book.setFinishFlag(c.getString(c.getColumnIndex("finishflag")));
			book.setFileType(c.getString(c.getColumnIndex("filetype")));
			book.setIsFromWeb(c.getInt(c.getColumnIndex("isfromweb")));
			book.setIsonline(c.getInt(c.getColumnIndex("isonline")));
			book.setIsUp(c.getInt(c.getColumnIndex("isup")));
			book.setUpdatenumber(c.getInt(c.getColumnIndex("updatenumber")));
			book.setLastupdate(c.getLong(c.getColumnIndex("lastupdate")));
			return book;
		}
	};

	/**
	 * Receives the Application context from database(), so the helper never holds an activity.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			for (String sql : SCHEMA) {
				db.execSQL(sql);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Re-running the CREATE IF NOT EXISTS statements only adds missing tables; no columns
			// change and no data is dropped.
			onCreate(db);
		}
	}
}
