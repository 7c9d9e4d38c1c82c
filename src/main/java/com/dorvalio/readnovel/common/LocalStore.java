/*
 * Persists settings and session state in one private SharedPreferences file. Every accessor goes
 * through prefs(), and every write uses commit(), so the value is on disk before the call returns.
 * Getters return defaults for absent keys, so no setup order is needed. UserHelper uses the saved
 * current user as its backing copy, and the cached book-city JSON expires by its saved time stamp.
 */
package com.dorvalio.readnovel.common;

import java.util.LinkedHashSet;
import java.util.Set;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.dorvalio.readnovel.beans.ConsumeQQBean;
import com.dorvalio.readnovel.beans.User;
import com.readnovel.base.util.DateUtils;
import com.readnovel.base.util.LogUtils;
import com.readnovel.base.util.StringUtils;

/**
 * 本地保存的设置与状态（SharedPreferences）。
 */
public class LocalStore {
	/**
	 * All keys below live in this one file; renaming it orphans every saved value.
	 */
	private static final String PREFS = "readnovel";

	/** 书城栏目的缓存有效期。 */
	private static final long BOOK_CITY_TITLE_VALID = 24 * DateUtils.HOUR;

	/** 登录状态：guest 用游客账号（默认），login 已登录账号，logout 已退出。 */
	public enum UserLoginStatus {
		guest, login, logout
	}

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	// ---- 当前用户 ----

	public static UserLoginStatus getCurLoginStatus(Context ctx) {
		// The status is stored as the enum name; a missing key yields guest.
		String s = prefs(ctx).getString("login_status", UserLoginStatus.guest.name());
		try {
			// An unknown stored name falls back to guest instead of throwing.
			return UserLoginStatus.valueOf(s);
		} catch (IllegalArgumentException e) {
			return UserLoginStatus.guest;
		}
	}

	public static void setCurLoginStatus(Context ctx, UserLoginStatus status) {
		// commit() writes synchronously and blocks the caller until the file is written.
		prefs(ctx).edit().putString("login_status", status.name()).commit();
	}

	/** 保存的当前用户；没有时为null。 */
	public static User getCurLoginUser(Context ctx) {
		SharedPreferences sp = prefs(ctx);
		String uid = sp.getString("user_uid", null);
		// A blank uid means there is no saved user, so the other fields are not read.
		if (StringUtils.isBlank(uid)) {
			return null;
		}
		User user = new User();
		user.setUid(uid);
		user.setToken(sp.getString("user_token", ""));
		user.setUsername(sp.getString("user_name", ""));
		user.setPassword(sp.getString("user_password", ""));
		user.setCode(sp.getString("user_code", ""));
		return user;
	}

	/** 保存当前用户；user为null时清除。 */
	public static void setCurLoginUser(Context ctx, User user) {
		SharedPreferences.Editor e = prefs(ctx).edit();
		if (user == null) {
			// Removing all five keys makes a later getCurLoginUser find no uid and return null.
			e.remove("user_uid").remove("user_token").remove("user_name").remove("user_password").remove("user_code");
		} else {
			// A null value passed to putString removes that key. When read back, a removed field
			// becomes an empty string, but a removed uid makes getCurLoginUser return null.
			e.putString("user_uid", user.getUid()).putString("user_token", user.getToken())
					.putString("user_name", user.getUsername()).putString("user_password", user.getPassword())
					.putString("user_code", user.getCode());
		}
		e.commit();
	}

	/** 保存用户看到的（解码后的）密码。 */
	public static void setUserPwd(Context ctx, String pwd) {
		// This is kept under its own key, separate from the user_password field of the saved user.
		prefs(ctx).edit().putString("user_pwd", pwd).commit();
	}

	// ---- 赠送阅读币 ----

	/** 是否已成功领取过新用户赠送。 */
	public static boolean getVisitsSuccessful(Context ctx) {
		return prefs(ctx).getBoolean("visits_successful", false);
	}

	// 领取新用户赠送后记下，不再请求
	public static void setVisitsSuccessful(Context ctx, boolean successful) {
		prefs(ctx).edit().putBoolean("visits_successful", successful).commit();
	}

	/** 是否新安装（不是覆盖升级），即赠送阅读币的新用户。 */
	public static boolean getNewUserWithPresentYDB(Context ctx) {
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			// The two times are equal only until the package is first updated; an install followed
			// by any update gives different times, so the result becomes false.
			return pi.firstInstallTime == pi.lastUpdateTime;
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			// When the package info cannot be read, the user is treated as new.
			return true;
		}
	}

	// ---- 书架更新 ----

	/** 书架更新方式：0 启动更新，1 每次更新，2 每天更新，3 每周更新。 */
	public static int getUpdate(Context ctx) {
		return prefs(ctx).getInt("update_mode", 0);
	}

	/** 本次是否完整启动（还没做过启动检查）。 */
	public static boolean getIsFullStart(Context ctx) {
		// Defaults to true, so the very first launch counts as a full start.
		return prefs(ctx).getBoolean("is_full_start", true);
	}

	public static void setIsFullStart(Context ctx, boolean full) {
		prefs(ctx).edit().putBoolean("is_full_start", full).commit();
	}

	/** 上次检查更新的时间（与BookShelfFragment.getNowTime同一单位的整数）。 */
	public static String getUptime(Context ctx) {
		// Stored as a string; "0" is returned when no check has been recorded.
		return prefs(ctx).getString("uptime", "0");
	}

	/** 记下离线删除、还没与服务器同步的书（逗号分隔）。 */
	public static void setUnSychronizedBooks(Context ctx, String articleId) {
		SharedPreferences sp = prefs(ctx);
		Set<String> ids = new LinkedHashSet<String>();
		// Splitting an empty string gives one empty token, and the length check drops it. The
		// LinkedHashSet keeps first-seen order and drops duplicates.
		for (String s : sp.getString("unsync_books", "").split(",")) {
			if (s.length() > 0) {
				ids.add(s);
			}
		}
		// Example: stored "12,34" plus "34" stays "12,34"; adding "56" gives "12,34,56".
		ids.add(articleId);
		StringBuilder sb = new StringBuilder();
		for (String s : ids) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(s);
		}
		sp.edit().putString("unsync_books", sb.toString()).commit();
	}

	// ---- 阅读与书城 ----

	/** 字体：0 简体，1 繁体。 */
	public static int getFontStyle(Context ctx) {
		return prefs(ctx).getInt("font_style", 0);
	}

	public static void setBookCityTitle(Context ctx, String json) {
		// The JSON and its save time are committed together, so the age check always measures this
		// JSON.
		prefs(ctx).edit().putString("book_city_title", json)
				.putLong("book_city_title_time", System.currentTimeMillis()).commit();
	}

	/** 缓存的书城栏目JSON；没有或已过期时为null。 */
	public static String getValidBookCityTitle(Context ctx) {
		SharedPreferences sp = prefs(ctx);
		// A missing time reads as 0, which makes age enormous and the cache expired.
		long age = System.currentTimeMillis() - sp.getLong("book_city_title_time", 0);
		// A negative age means the clock is now before the save time, and that also counts as
		// expired. Example: JSON saved 25 hours ago is older than 24 hours, so this returns null.
		if (age < 0 || age > BOOK_CITY_TITLE_VALID) {
			return null;
		}
		return sp.getString("book_city_title", null);
	}

	// ---- 书架 ----

	/** 记下检查书架更新的日子（BookShelfFragment.getNowTime(0)）。 */
	public static void setUptime(Context ctx, String uptime) {
		prefs(ctx).edit().putString("uptime", uptime).commit();
	}

	// ---- Q币卡充值 ----

	/** 选好的Q币卡充值（用户与面额），填卡页读出。 */
	public static void setConsumeQQ(Context ctx, ConsumeQQBean bean) {
		// bean must be non-null; the uid and the amount are stored as ints.
		prefs(ctx).edit().putInt("consume_qq_uid", bean.getuId())
				.putString("consume_qq_username", bean.getUserName())
				.putInt("consume_qq_money", bean.getPayMoney()).commit();
	}

	/** 上次选好的Q币卡充值；没有时为null。 */
	public static ConsumeQQBean getConsumeQQ(Context ctx) {
		SharedPreferences sp = prefs(ctx);
		// The money key alone decides whether a selection was ever saved.
		if (!sp.contains("consume_qq_money")) {
			return null;
		}
		ConsumeQQBean bean = new ConsumeQQBean();
		bean.setuId(sp.getInt("consume_qq_uid", 0));
		bean.setUserName(sp.getString("consume_qq_username", ""));
		bean.setPayMoney(sp.getInt("consume_qq_money", 0));
		return bean;
	}
}
