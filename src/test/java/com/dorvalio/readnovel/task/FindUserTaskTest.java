/*
 * Tests how UserHelper.getUser finds a user through FindUserTask. A guest account is registered
 * once and stored; later calls return the stored user without a new hard_info request, and after
 * logout they return null. Offline, or with the servers stopped, no user is created. Every call
 * goes through getUser(ctx), which runs the lookup and drains the main looper until the listener's
 * callback has set a message.
 */
package com.dorvalio.readnovel.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.LocalStore;
import com.dorvalio.readnovel.common.UserHelper;

import stubs.NovelBackend;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class FindUserTaskTest {
	private Context app;
	private User found;
	/**
	 * Used as the "callback arrived" signal, so the listener must always pass a non-null message.
	 */
	private String foundMsg;

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		NovelBackend.reset();
		app = RuntimeEnvironment.getApplication();
		// Clears the in-memory user so every test starts without one.
		UserHelper.getInstance().setUser(null);
	}

	/** Runs UserHelper.getUser and waits for its callback on the main looper. */
	private User getUser(Context ctx) throws InterruptedException {
		// Only the message is reset; found keeps the previous result until the next callback
		// overwrites it.
		foundMsg = null;
		UserHelper.getInstance().getUser(ctx, new FindUserTask.FindUserListener() {
			@Override
			public void callback(User user, String msg) {
				found = user;
				foundMsg = msg;
			}
		});
		long end = System.currentTimeMillis() + 10000;
		// Stops as soon as the callback has run, or after ten seconds, in which case the assertion
		// below fails.
		while (foundMsg == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertNotNull("no callback", foundMsg);
		return found;
	}

	@Test
	public void guestIsMadeOnceThenTheStoredUserComesBackUntilLogout() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		User first = getUser(activity);
		assertEquals("获得用户信息成功", foundMsg);
		// the data file's registered user, then the new guest
		assertEquals(2, NovelBackend.accounts().size());
		NovelBackend.Account guest = NovelBackend.accounts().get(1);
		assertEquals(guest.uid, first.getUid());
		assertEquals(guest.token, first.getToken());
		assertEquals(guest.uid, UserHelper.getInstance().getUser().getUid());

		// PersonCenterFragment asks with no context: the stored guest comes back, no new request.
		User second = getUser(null);
		assertEquals(first.getUid(), second.getUid());
		// Still one hard_info request: the second lookup answered from the stored user.
		assertEquals(1, NovelBackend.requests("hard_info").size());

		// With the status set to logout the lookup fails without asking the server, as the
		// unchanged request count shows.
		LocalStore.setCurLoginStatus(app, LocalStore.UserLoginStatus.logout);
		assertNull(getUser(app));
		assertEquals("获得用户信息失败", foundMsg);
		assertEquals(1, NovelBackend.requests("hard_info").size());
	}

	@Test
	public void offlineGivesTheStoredUserOrNullWithoutAsking() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see itself as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertNull(getUser(app));
		assertTrue(NovelBackend.requests("hard_info").isEmpty());

		User stored = new User();
		stored.setUid("200001");
		stored.setToken("t1");
		LocalStore.setCurLoginUser(app, stored);
		assertEquals("200001", getUser(app).getUid());
		assertTrue(NovelBackend.requests("hard_info").isEmpty());
	}

	@Test
	public void serverDownGivesNullAndStoresNothing() throws Exception {
		// Restarted in finally so a failure here does not leave the servers down for later tests.
		StubServers.stop();
		try {
			assertNull(getUser(app));
			assertEquals("获得用户信息失败", foundMsg);
			assertNull(LocalStore.getCurLoginUser(app));
		} finally {
			StubServers.start();
		}
	}
}
