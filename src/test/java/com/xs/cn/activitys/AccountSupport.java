/*
 * Shared helpers for the account-screen tests. reset brings the servers up and clears both backend
 * data and the app's user, so each test starts from the same state. The waiting helpers pump the
 * main looper until a condition, toast or started activity appears; they are needed because
 * screens answer through background work that posts back to the main looper. loggedIn creates an
 * account over HTTP and installs it as the app's user before the screen under test acts.
 */
package com.xs.cn.activitys;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.Constants;
import com.dorvalio.readnovel.common.JsonToBean;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.dorvalio.readnovel.utils.Util;
import com.xs.cn.http.HttpComm;

import stubs.NovelBackend;
import stubs.StubServers;

/** Helpers of the account screens' tests (not a test). */
final class AccountSupport {
	private AccountSupport() {
	}

	/** Starts the servers (once), resets their data and logs nobody in. */
	static void reset() throws Exception {
		StubServers.start();
		NovelBackend.reset();
		UserHelper.getInstance().setUser(null);
	}

	/** Runs the main looper (and its clock) until cond holds; fails after 10 s. */
	static void waitFor(Callable<Boolean> cond) throws Exception {
		// The deadline is on the wall clock, not looper time: idleFor moves the looper's own clock
		// forward, so only real time can bound the loop.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Advancing 50 ms of looper time runs posted callbacks and delayed messages; the real
			// sleep below gives background threads time to post their answers.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (cond.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// The screens report errors by toast, so the latest toast usually tells why the
				// condition never held.
				throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
			}
			Thread.sleep(20);
		}
	}

	static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** The next activity the screen starts, waited for. */
	static Intent nextStarted(final Activity act) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(act).peekNextStartedActivity() != null;
			}
		});
		// peek only looks, while get removes the intent from the queue, so a second call waits for
		// the start after this one.
		return shadowOf(act).getNextStartedActivity();
	}

	static void type(Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	/** Registers name/password on the server and makes it the app's logged-in user. */
	static User loggedIn(String name, String password) {
		// The password goes only as its md5 hash, so the account exists on the server before any
		// screen is opened.
		JSONObject json = HttpComm.sendJSONToServer("http://opendata.bookhost.example/web/user.php?a=user_reg&username="
				+ name + "&passwdhash=" + Util.md5(password));
		User user = JsonToBean.JsonToUser(json);
		// The login is recorded both in the saved login status and in UserHelper, so code reading
		// either source sees this user.
		CommonUtils.saveLoginStatus(RuntimeEnvironment.getApplication(), user.getUid(), Constants.LoginType.def);
		UserHelper.getInstance().setUser(user);
		return user;
	}
}
