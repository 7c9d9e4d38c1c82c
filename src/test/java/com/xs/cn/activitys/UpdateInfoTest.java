/*
 * Checks three profile edits against the stub backend with reader02 logged in: binding an e-mail,
 * changing the password, and changing the nickname. Each edit is first tried with input the screen
 * refuses, shown by a toast. It is then tried with good input, whose effect is read back from the
 * backend or by logging in again.
 */
package com.xs.cn.activitys;

import static com.xs.cn.activitys.AccountSupport.loggedIn;
import static com.xs.cn.activitys.AccountSupport.reset;
import static com.xs.cn.activitys.AccountSupport.type;
import static com.xs.cn.activitys.AccountSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.utils.Util;
import com.xs.cn.http.HttpImpl;
import com.xs.webad.R;

import stubs.NovelBackend;

/** The profile's edit screens: e-mail (UpdateInfo), password (UpdateMiMa), nickname. */
@RunWith(RobolectricTestRunner.class)
public class UpdateInfoTest {
	private User user;

	@Before
	public void loggedInUser() throws Exception {
		reset();
		// A fresh logged-in user for every test; its uid keys the backend records read back below.
		user = loggedIn("reader02", "abc123");
	}

	@Test
	public void bindsAnEmail() throws Exception {
		UpdateInfo act = Robolectric.buildActivity(UpdateInfo.class).setup().get();
		type(act, R.id.et_email, "reader02@");
		act.findViewById(R.id.bt_save).performClick();
		// An address without a domain is refused with a toast.
		waitForToast("请输入正确的邮箱地址！");
		type(act, R.id.et_email, "reader02@example.com");
		act.findViewById(R.id.bt_save).performClick();
		waitForToast("邮箱绑定成功！");
		// A successful bind closes the screen, and the backend stores the address.
		assertTrue(act.isFinishing());
		assertEquals("reader02@example.com", NovelBackend.centre(user.getUid()).info.optString("email"));
	}

	@Test
	public void changesThePasswordThatLogsIn() throws Exception {
		UpdateMiMa act = Robolectric.buildActivity(UpdateMiMa.class).setup().get();
		type(act, R.id.et_password, "newpass1");
		type(act, R.id.et_confirmpassword, "newpass2");
		act.findViewById(R.id.bt_save).performClick();
		waitForToast("两次密码输入不一致，请重新输入！");
		type(act, R.id.et_confirmpassword, "newpass1");
		act.findViewById(R.id.bt_save).performClick();
		waitForToast("密码修改成功！");
		// Login takes the md5 of the password. Code 1 for the new one and code 2 for the old one
		// show the change took effect on the server.
		assertEquals("1", HttpImpl.login(act, "reader02", Util.md5("newpass1")).getString("code"));
		assertEquals("2", HttpImpl.login(act, "reader02", Util.md5("abc123")).getString("code"));
	}

	@Test
	public void changesTheNicknameButNotToOneWithSpacesOrWithAStaleToken() throws Exception {
		ChangeNickNameActivity act = Robolectric.buildActivity(ChangeNickNameActivity.class).setup().get();
		// A space inside the nickname is refused.
		type(act, R.id.et_nickname, "书 虫");
		act.findViewById(R.id.bt_savenickname).performClick();
		waitForToast("请输入正确的昵称！");
		type(act, R.id.et_nickname, "书虫");
		act.findViewById(R.id.bt_savenickname).performClick();
		waitForToast("您的昵称修改成功！");
		assertEquals("书虫", NovelBackend.account(user.getUid()).nickname);

		// The returned user's token is replaced by one the server does not know, so the next save
		// is expected to fail and leave the stored nickname unchanged.
		user.setToken("stale");
		act = Robolectric.buildActivity(ChangeNickNameActivity.class).setup().get();
		type(act, R.id.et_nickname, "书虫二号");
		act.findViewById(R.id.bt_savenickname).performClick();
		waitForToast("修改失败，请稍后重试！");
		assertEquals("书虫", NovelBackend.account(user.getUid()).nickname);
	}
}
