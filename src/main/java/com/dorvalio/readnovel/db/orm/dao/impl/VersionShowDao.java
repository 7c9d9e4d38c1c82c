/*
 * Remembers, for each guide, the app version code in which it was last shown, in the version_show
 * table. needShow compares the stored code with the installed one, and update writes the installed
 * code with createOrUpdate. A caller shows the guide when needShow is true and then calls update.
 */
package com.dorvalio.readnovel.db.orm.dao.impl;

import android.content.Context;

import com.dorvalio.readnovel.db.orm.dao.XSDBHelper;
import com.dorvalio.readnovel.db.orm.model.VersionShow;
import com.j256.ormlite.dao.Dao;
import com.readnovel.base.common.CommonApp;
import com.readnovel.base.db.orm.DBHelper;

import java.sql.SQLException;

/**
 * 只在每个版本显示一次的引导（新手指南、帮助浮层）：记下在哪个版本显示过
 */
public class VersionShowDao {
	/**
	 * The constant's name is stored as the row key, so renaming a constant makes its guide show
	 * again.
	 */
	public enum VersionShowEnum {
		/** 首次启动的新手指南 */
		newbie_guide,
		/** 书城的帮助浮层 */
		view_help_book_info,
		/** 个人中心的帮助浮层 */
		view_help_user_center
	}

	private static final VersionShowDao instance = new VersionShowDao();

	private VersionShowDao() {
	}

	public static VersionShowDao getInstance() {
		return instance;
	}

	/**
	 * Looks the helper up on every call; the table exists once XSDBHelper's onCreate has run.
	 */
	private Dao<VersionShow, String> dao() throws SQLException {
		XSDBHelper helper = (XSDBHelper) DBHelper.getHelper(XSDBHelper.class);
		return helper.getDao(VersionShow.class);
	}

	private static int currentVersion() {
		Context ctx = CommonApp.getInstance();
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			// On failure this returns 0, so needShow is false for any guide already recorded, and
			// update stores 0.
			return 0;
		}
	}

	/** 本版本还没显示过这个引导时为 true */
	public boolean needShow(VersionShowEnum e) {
		try {
			VersionShow vs = dao().queryForId(e.name());
			// Example: stored 12 and installed 13 gives true; after update stores 13 it gives
			// false until the next version.
			return vs == null || vs.getVersion() < currentVersion();
		} catch (SQLException ex) {
			ex.printStackTrace();
			// A database error hides the guide instead of showing it.
			return false;
		}
	}

	/** 记下这个引导已在本版本显示过 */
	public void update(VersionShowEnum e) {
		VersionShow vs = new VersionShow();
		vs.setName(e.name());
		vs.setVersion(currentVersion());
		try {
			dao().createOrUpdate(vs);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
}
