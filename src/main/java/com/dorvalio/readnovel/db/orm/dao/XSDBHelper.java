/*
 * Declares the app's ORMLite SQLite database and the three model tables it holds. The base
 * DBHelper is built with the file name and version. onCreate creates each class in TABLES, and
 * onUpgrade reruns that same step, so a version change only adds tables that are still missing.
 */
package com.dorvalio.readnovel.db.orm.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dorvalio.readnovel.db.orm.model.DownBookRecord;
import com.dorvalio.readnovel.db.orm.model.MonthTicketRecord;
import com.dorvalio.readnovel.db.orm.model.VersionShow;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.readnovel.base.db.orm.DBHelper;

import java.sql.SQLException;

/**
 * 应用的 ORM 数据库：整本下载记录、月票记录、引导页显示记录
 */
public class XSDBHelper extends DBHelper {
	public static final String DB_NAME = "xs_orm.db";
	/**
	 * Raising this makes existing installs go through onUpgrade.
	 */
	public static final int DB_VERSION = 1;

	/**
	 * Adding a model here is enough for it to be created on new installs, and on old ones after a
	 * version bump.
	 */
	private static final Class<?>[] TABLES = { DownBookRecord.class, MonthTicketRecord.class,
			VersionShow.class };

	public XSDBHelper(Context context) {
		super(context, DB_NAME, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			for (Class<?> table : TABLES) {
				TableUtils.createTableIfNotExists(connectionSource, table);
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		// Existing tables keep their rows and columns; a column added to a model later is not
		// added to its table here.
		onCreate(database, connectionSource);
	}
}
