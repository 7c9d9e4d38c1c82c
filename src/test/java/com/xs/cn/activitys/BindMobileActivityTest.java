/*
 * Tests of BindMobileActivity. A logged-in account asks the server for a code, the test reads that
 * code back from NovelBackend, and then binds or unbinds a phone number. start passes the is_bind
 * and mobile extras: "0" shows the bind form, while "1" with a number shows the unbind form.
 * Results are checked through toasts, the activity finishing, the bind_url field and the server's
 * account record.
 */
package com.xs.cn.activitys;

import static com.xs.cn.activitys.AccountSupport.loggedIn;
import static com.xs.cn.activitys.AccountSupport.reset;
import static com.xs.cn.activitys.AccountSupport.type;
import static com.xs.cn.activitys.AccountSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import com.dorvalio.readnovel.utils.CommonUtils;
import com.xs.webad.R;

import stubs.NovelBackend;

@RunWith(RobolectricTestRunner.class)
public class BindMobileActivityTest {
	private static final String PHONE = "13912345678";

	@Before
	public void clean() throws Exception {
		reset();
	}

	private BindMobileActivity start(String isBind, String mobile) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BindMobileActivity.class);
		intent.putExtra("is_bind", isBind);
		intent.putExtra("mobile", mobile);
		return Robolectric.buildActivity(BindMobileActivity.class, intent).setup().get();
	}

	/** Asks for a code for the number on the screen, then sends it (or wrongCode) with bt_bind. */
	private void bind(BindMobileActivity act, String phone, boolean wrongCode) throws Exception {
		type(act, R.id.et_phonenumber, phone);
		act.findViewById(R.id.bt_getvercode).performClick();
		waitForToast("验证码已发送！");
		String code = NovelBackend.authkey(phone);
		// The wrong code is derived from the real one, so it always differs: 999999 is odd, so
		// 999999 − c never equals c. For example, code 123456 sends 876543.
		type(act, R.id.et_validationcode, wrongCode ? String.valueOf(999999 - Integer.parseInt(code)) : code);
		act.findViewById(R.id.bt_bind).performClick();
	}

	@Test
	public void bindsThenUnbindsAPhone() throws Exception {
		User user = loggedIn("reader02", "abc123");
		BindMobileActivity act = start("0", null);
		bind(act, PHONE, false);
		waitForToast("手机号码绑定成功！");
		assertTrue(act.isFinishing());
		// bind_url is private, so it is read by reflection, and only its prefix is checked.
		assertTrue(ReflectionHelpers.<String>getField(act, "bind_url").startsWith("https://opendata.example/"));
		assertEquals(PHONE, NovelBackend.account(user.getUid()).mobile);
		// The first code request must carry this fixed check value.
		assertEquals("34567", NovelBackend.requests("get_mobile_reg_authkey").get(0).str("check"));

		act = start("1", PHONE);
		assertEquals("解绑手机号", ((TextView) act.findViewById(R.id.tv_bindPhone)).getText().toString());
		assertEquals("解除绑定", ((TextView) act.findViewById(R.id.bt_bind)).getText().toString());
		bind(act, PHONE, false);
		waitForToast("手机号码解绑成功！");
		assertTrue(ReflectionHelpers.<String>getField(act, "bind_url").startsWith("https://opendata.example/"));
		// Unbinding leaves an empty mobile on the server account, not a missing one.
		assertEquals("", NovelBackend.account(user.getUid()).mobile);
	}

	@Test
	public void refusesAWrongCodeANumberBoundElsewhereAndNoUser() throws Exception {
		loggedIn("reader02", "abc123");
		bind(start("0", null), PHONE, true);
		waitForToast("验证码不正确，请重新获取！");
		// A number already bound to another account is refused even with the right code.
		bind(start("0", null), "13800000001", false);
		waitForToast("该手手机号码已经绑定，请使用其他号码！");

		BindMobileActivity act = start("0", null);
		// The logout comes after the screen has started, so the code request still succeeds and
		// the refusal only comes at bind time.
		CommonUtils.logout(act);
		bind(act, PHONE, false);
		waitForToast("请先登录再绑定手机号码！");
	}
}
