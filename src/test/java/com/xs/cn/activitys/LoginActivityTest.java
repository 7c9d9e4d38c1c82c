/*
 * Tests of LoginActivity. login fills the name and password fields and taps the button. Success
 * shows in three places: the started MainActivity intent, UserHelper's user and one log_reg_info
 * request on the server. Failures show as toasts.
 */
package com.xs.cn.activitys;

import static com.xs.cn.activitys.AccountSupport.nextStarted;
import static com.xs.cn.activitys.AccountSupport.reset;
import static com.xs.cn.activitys.AccountSupport.type;
import static com.xs.cn.activitys.AccountSupport.waitFor;
import static com.xs.cn.activitys.AccountSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.Callable;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.dorvalio.readnovel.common.UserHelper;
import com.xs.webad.R;

import stubs.NovelBackend;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Before
	public void clean() throws Exception {
		reset();
	}

	private LoginActivity login(String name, String password) {
		LoginActivity act = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(act, R.id.et_username, name);
		type(act, R.id.et_password, password);
		act.findViewById(R.id.bt_login).performClick();
		return act;
	}

	@Test
	public void logsInAndGoesToTheUserCentre() throws Exception {
		Intent next = nextStarted(login("reader01", "secret01"));
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(R.id.main_usercenter, next.getIntExtra("id", 0));
		assertEquals("200001", UserHelper.getInstance().getUser().getUid());
		// The log_reg_info report can arrive after the next activity has started, so the test
		// waits until exactly one has been recorded.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return NovelBackend.requests("log_reg_info").size() == 1;
			}
		});
		assertEquals("2", NovelBackend.requests("log_reg_info").get(0).str("type"));
	}

	@Test
	public void refusesAWrongPasswordAndEmptyFields() throws Exception {
		// The account's password is secret01, so secret02 brings the error toast and leaves no
		// user set.
		login("reader01", "secret02");
		waitForToast("用户名或密码错误！");
		assertNull(UserHelper.getInstance().getUser());
		// An empty password alone is enough to bring the empty-fields toast.
		login("reader01", "");
		waitForToast("请输入用户名和密码！");
	}
}
