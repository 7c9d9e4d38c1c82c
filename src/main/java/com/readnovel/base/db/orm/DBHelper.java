/*
 * Abstract ORMLite helper whose getHelper hands out one shared instance, built for the subclass
 * first asked for and tied to the current Application.
 */
package com.readnovel.base.db.orm;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.readnovel.base.common.CommonApp;

/**
 * ORMLite 数据库的基类：子类建表，getHelper 用应用的 Context 取得共用的一个实例。
 */
public abstract class DBHelper extends OrmLiteSqliteOpenHelper {
	private static DBHelper helper;
	private static Context helperContext;

	public DBHelper(Context context, String databaseName, int databaseVersion) {
		super(context, databaseName, null, databaseVersion);
	}

	public static synchronized DBHelper getHelper(Class<? extends DBHelper> cls) {
		Context app = CommonApp.getInstance();
		// cls matters only when the helper is created; a later call with a different subclass
		// returns the same helper as long as the Application is unchanged.
		if (helper == null || helperContext != app) {
			// 换了 Application（如测试中每次新建）就放开旧的实例
			if (helper != null) {
				OpenHelperManager.releaseHelper();
			}
			helper = OpenHelperManager.getHelper(app, cls);
			helperContext = app;
		}
		return helper;
	}
}
