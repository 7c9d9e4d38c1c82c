/*
 * Registers a user name through the registration screen against the stub backend, then follows the
 * success screen to the phone-binding offer. A second test checks the three refusals: a taken
 * name, a badly formed name and unequal passwords. Each test starts from AccountSupport.reset.
 */
package com.xs.cn.activitys;

import static com.xs.cn.activitys.AccountSupport.nextStarted;
import static com.xs.cn.activitys.AccountSupport.reset;
import static com.xs.cn.activitys.AccountSupport.type;
import static com.xs.cn.activitys.AccountSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.dorvalio.readnovel.common.UserHelper;
import com.xs.webad.R;

import stubs.NovelBackend;

@RunWith(RobolectricTestRunner.class)
public class UserNameRegistActivityTest {

	@Before
	public void clean() throws Exception {
		reset();
	}

	/**
	 * Builds a fresh screen for every attempt so earlier input does not carry over, fills the
	 * three fields and presses register. The caller then reads either the started intent or the
	 * toast.
	 */
	private UserNameRegistActivity regist(String name, String password, String confirm) {
		UserNameRegistActivity act = Robolectric.buildActivity(UserNameRegistActivity.class).setup().get();
		type(act, R.id.et_username, name);
		type(act, R.id.et_password, password);
		type(act, R.id.et_confirmpassword, confirm);
		act.findViewById(R.id.bt_regist).performClick();
		return act;
	}

	@Test
	public void registersAUserNameThenOffersToBindAPhone() throws Exception {
		// The success screen gets the name and password as extras, and the backend now holds an
		// account for the user that registration made current.
		Intent next = nextStarted(regist("reader02", "abc123", "abc123"));
		assertEquals(SucceedForPhoneAndUserRegistActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("reader02", next.getStringExtra("username"));
		assertEquals("abc123", next.getStringExtra("password"));
		assertNotNull(NovelBackend.account(UserHelper.getInstance().getUser().getUid()));

		SucceedForPhoneAndUserRegistActivity done = Robolectric
				.buildActivity(SucceedForPhoneAndUserRegistActivity.class, next).setup().get();
		View bind = done.findViewById(R.id.bt_bindphone);
		assertEquals(View.VISIBLE, bind.getVisibility());
		bind.performClick();
		// no phone is bound yet, so the bind screen opens in bind mode
		Intent bindIntent = shadowOf(done).getNextStartedActivity();
		assertEquals(BindMobileActivity.class.getName(), bindIntent.getComponent().getClassName());
		// is_bind travels as the string "0", not as an int.
		assertEquals("0", bindIntent.getStringExtra("is_bind"));
	}

	@Test
	public void refusesATakenOrBadNameAndUnequalPasswords() throws Exception {
		// reader01 is refused as taken, a name starting with a digit fails the format rule, and a
		// confirmation one character short fails the equality check.
		regist("reader01", "abc123", "abc123");
		waitForToast("注册失败，用户名已被使用或网络异常！");
		regist("1reader", "abc123", "abc123");
		waitForToast("用户名为4-16位字母、数字或下划线，以字母开头！");
		regist("reader03", "abc123", "abc12");
		waitForToast("两次密码输入不一致，请重新输入！");
	}
}
