/*
 * Robolectric tests for phone-number registration on PhoneNumberRegistActivity. They cover getting
 * a verification code, registering with it, and the refusals for a wrong code, a bound or
 * registered number and bad input. They also cover one-tap registration with its per-device limit,
 * and the buttons that lead to other screens. The helpers type into fields, click, and wait for
 * the activity's toast, so each step runs in the order a user would take. The code sent is read
 * back from the stub backend, which also holds the accounts and requests checked afterwards.
 */
package com.xs.cn.activitys;

import static com.xs.cn.activitys.AccountSupport.nextStarted;
import static com.xs.cn.activitys.AccountSupport.reset;
import static com.xs.cn.activitys.AccountSupport.type;
import static com.xs.cn.activitys.AccountSupport.waitFor;
import static com.xs.cn.activitys.AccountSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.LocalStore;
import com.dorvalio.readnovel.common.UserHelper;
import com.xs.cn.http.HttpImpl;
import com.xs.webad.R;

import stubs.NovelBackend;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberRegistActivityTest {
	/**
	 * The number used for the successful registration; the second test shows that it can register
	 * only once.
	 */
	private static final String PHONE = "13912345678";
	/**
	 * The application context, used for the stored login state and for one-tap calls made without
	 * an activity.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void clean() throws Exception {
		reset();
	}

	private PhoneNumberRegistActivity start() {
		return Robolectric.buildActivity(PhoneNumberRegistActivity.class).setup().get();
	}

	/**
	 * Types the number, asks for a code and blocks until the expected toast appears, which shows
	 * the server's answer has reached the screen.
	 */
	private void getCode(PhoneNumberRegistActivity act, String phone, String toast) throws Exception {
		type(act, R.id.et_phonenumber, phone);
		act.findViewById(R.id.bt_getvercode).performClick();
		waitForToast(toast);
	}

	/**
	 * Password and confirmation are equal, so any failure here comes from the code or the number.
	 */
	private void regist(PhoneNumberRegistActivity act, String code) {
		type(act, R.id.et_validationcode, code);
		type(act, R.id.et_password, "abc123");
		type(act, R.id.et_confirmpassword, "abc123");
		act.findViewById(R.id.bt_regist).performClick();
	}

	@Test
	public void registersByPhoneWithTheCodeSent() throws Exception {
		PhoneNumberRegistActivity act = start();
		getCode(act, PHONE, "验证码已发送！");
		regist(act, NovelBackend.authkey(PHONE));

		Intent next = nextStarted(act);
		assertEquals(SucceedForPhoneAndUserRegistActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(PHONE, next.getStringExtra("username"));
		assertEquals("abc123", next.getStringExtra("password"));
		// The "phone" extra is false on this path; because the default is true, a missing extra
		// also fails the check.
		assertFalse(next.getBooleanExtra("phone", true));
		// The registration URL is read from the private field by reflection to check which host it
		// points at.
		assertTrue(ReflectionHelpers.<String>getField(act, "phoneNumRegister_Url").startsWith("https://opendata.bookhost.example/"));
		User user = UserHelper.getInstance().getUser();
		assertEquals(PHONE, NovelBackend.account(user.getUid()).mobile);
		// Registration also logs the user in, both in UserHelper and in LocalStore's login status.
		assertEquals(LocalStore.UserLoginStatus.login, LocalStore.getCurLoginStatus(app));
		// the new-user present is asked for once and remembered; the registration is logged
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return LocalStore.getVisitsSuccessful(app) && NovelBackend.requests("log_reg_info").size() == 1;
			}
		});
		// The account's yuedubi equals the backend's present amount.
		assertEquals(NovelBackend.PRESENT_YDB, NovelBackend.centre(user.getUid()).yuedubi);
	}

	@Test
	public void refusesAWrongCodeATakenNumberAndBadInput() throws Exception {
		PhoneNumberRegistActivity act = start();
		getCode(act, PHONE, "验证码已发送！");
		String right = NovelBackend.authkey(PHONE);
		// Picks a six-digit code that is certain to differ from the one sent.
		regist(act, right.equals("111111") ? "222222" : "111111");
		waitForToast("验证码错误，请重新获取！");
		// the data file's user has this number bound: no code for it, no registration with it
		act = start();
		// The code request for the bound number is refused, and registering with it using the
		// earlier code is refused as well.
		getCode(act, "13800000001", "手机号已绑定过！");
		regist(act, right);
		waitForToast("手机号已经注册过或已绑定！");
		// a registered number gets no more codes
		type(act, R.id.et_phonenumber, PHONE);
		// Registering PHONE succeeds here. nextStarted consumes the success screen, and a fresh
		// screen that asks for a code for PHONE then gets the already-registered message.
		regist(act, right);
		nextStarted(act);
		getCode(start(), PHONE, "手机号已经注册过！");

		act = start();
		// Five digits fail the phone check before any request is made.
		type(act, R.id.et_phonenumber, "12345");
		act.findViewById(R.id.bt_getvercode).performClick();
		waitForToast("请输入正确的手机号！");
		type(act, R.id.et_phonenumber, PHONE);
		type(act, R.id.et_validationcode, "123456");
		type(act, R.id.et_password, "abc123");
		// A mismatched confirmation is caught with its own toast before registering.
		type(act, R.id.et_confirmpassword, "abc124");
		act.findViewById(R.id.bt_regist).performClick();
		waitForToast("两次密码输入不一致，请重新输入！");
	}

	@Test
	public void oneTapRegistrationShowsTheNewNameAndPassword() throws Exception {
		PhoneNumberRegistActivity act = start();
		act.findViewById(R.id.flash_regist).performClick();
		// One tap creates the account on the server. The success screen must show that account's
		// generated username and password from the intent.
		Intent next = nextStarted(act);
		assertEquals(SucceedRegistActivity.class.getName(), next.getComponent().getClassName());

		User user = UserHelper.getInstance().getUser();
		NovelBackend.Account account = NovelBackend.account(user.getUid());
		SucceedRegistActivity done = Robolectric.buildActivity(SucceedRegistActivity.class, next).setup().get();
		assertEquals(account.username, ((TextView) done.findViewById(R.id.tv_username)).getText().toString());
		assertEquals(account.password, ((TextView) done.findViewById(R.id.tv_password)).getText().toString());
		done.findViewById(R.id.bt_remember).performClick();
		// Remembering the details leads to the bookshelf.
		assertEquals(R.id.main_bookshelf, shadowOf(done).getNextStartedActivity().getIntExtra("id", 0));
	}

	@Test
	public void oneTapRegistrationIsLimitedPerDevice() throws Exception {
		// Uses up the device's daily allowance by calling HttpImpl directly, with each call
		// returning a result. The next tap through the UI is then refused.
		for (int i = 0; i < NovelBackend.DAILY_LIMIT; i++) {
			assertNotNull(HttpImpl.oneKeyRegist(app));
		}
		start().findViewById(R.id.flash_regist).performClick();
		waitForToast("注册过于频繁,请稍候再注册!");
	}

	@Test
	public void titleAndOtherButtonsOpenTheirScreens() throws Exception {
		PhoneNumberRegistActivity act = start();
		act.findViewById(R.id.username_regist).performClick();
		assertEquals(UserNameRegistActivity.class.getName(), nextStarted(act).getComponent().getClassName());
		act = start();
		act.findViewById(R.id.title_btn_right1).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(act).getComponent().getClassName());
		// Opening the login screen also finishes the registration screen.
		assertTrue(act.isFinishing());
		// The two third-party login handlers are called directly with a null view, and each must
		// end in its failure toast.
		act.loginForQQ(null);
		waitForToast("QQ登录失败：QQ登录服务不可用");
		act.loginForWeichat(null);
		waitForToast("请先安装微信客户端！");
	}
}
