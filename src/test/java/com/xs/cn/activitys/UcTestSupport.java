/*
 * Shared setup for the user-centre tests: reset accounts, skip the newbie guide, sign a reader in
 * with the server's own token, switch the network off, and wait on conditions through the
 * game-centre helper.
 */
package com.xs.cn.activitys;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.db.orm.dao.impl.VersionShowDao;

import cn.mibetia.gamecenter.GcTestSupport;

import stubs.NovelBackend;

/** Shared by the user-centre tests: servers, the signed-in user, offline, waiting. */
public final class UcTestSupport {

	/** The data file's registered user (120 coins, 150 unread messages, monthly, two tasks). */
	public static final String READER = "200001";

	private UcTestSupport() {
	}

	public static void setUp() throws Exception {
		AccountSupport.reset();
		// a returning user: the hub shows no guide over the tabs
		VersionShowDao.getInstance().update(VersionShowDao.VersionShowEnum.newbie_guide);
	}

	/** Signs the user in as the server knows it (its uid and current token). */
	public static User signIn(String uid) {
		User u = new User();
		u.setUid(uid);
		// Taking the token from the backend's account makes this user's requests acceptable to the
		// server.
		u.setToken(NovelBackend.account(uid).token);
		UserHelper.getInstance().setUser(u);
		return u;
	}

	public static void offline() {
		Context app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null active network info is how the shadow connectivity manager reports being offline.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** Idles the main looper until the condition holds (10 s at most). */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		GcTestSupport.waitUntil(condition);
	}
}
