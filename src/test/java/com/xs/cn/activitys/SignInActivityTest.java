/*
 * Checks the daily sign-in screen. A signed-in reader earns coins once a day, while later visits
 * and a resume after the recharge centre report the sign-in as done and add nothing. Without a
 * logged-in user the screen hands over to login. Each test starts from UcTestSupport.setUp.
 */
package com.xs.cn.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.dorvalio.readnovel.common.LocalStore;
import com.xs.webad.R;

import stubs.NovelBackend;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

	@Before
	public void setUp() throws Exception {
		UcTestSupport.setUp();
	}

	/**
	 * Waits for the result line to read the expected text, then checks the balance line, which is
	 * filled in by the same answer.
	 */
	private void shows(final SignInActivity act, final String result, String remain) throws Exception {
		UcTestSupport.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return result.equals(((TextView) act.findViewById(R.id.sign_result)).getText().toString());
			}
		});
		assertEquals(remain, ((TextView) act.findViewById(R.id.sign_remain)).getText().toString());
	}

	@Test
	public void signsInOnceADay() throws Exception {
		UcTestSupport.signIn(UcTestSupport.READER);
		// READER starts with 120 coins in the data file, so one bonus of 10 gives 130.
		shows(Robolectric.buildActivity(SignInActivity.class).setup().get(), "签到成功，获得10阅读币！", "当前余额：130 阅读币");
		// again the same day, and again on coming back from the recharge centre: no more coins
		ActivityController<SignInActivity> c = Robolectric.buildActivity(SignInActivity.class).setup();
		shows(c.get(), "今天已经签到过了，明天再来吧！", "当前余额：130 阅读币");
		c.pause();
		// Set between pause and resume so that the resume acts as a return from the recharge
		// centre and asks the server again.
		SignInActivity.isFromSign = true;
		c.resume();
		UcTestSupport.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Three requests: two openings and the resume. The backend balance still being 130
				// shows that the later two gave nothing.
				return NovelBackend.requests("user_sign").size() == 3;
			}
		});
		assertEquals(130, NovelBackend.centre(UcTestSupport.READER).yuedubi);
	}

	@Test
	public void withoutAUserItOpensLogin() throws Exception {
		// With a logged-out status and no user, the screen finishes itself, starts LoginActivity
		// and never calls user_sign.
		LocalStore.setCurLoginStatus(RuntimeEnvironment.getApplication(), LocalStore.UserLoginStatus.logout);
		final SignInActivity act = Robolectric.buildActivity(SignInActivity.class).setup().get();
		UcTestSupport.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return act.isFinishing();
			}
		});
		assertEquals(LoginActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		assertTrue(NovelBackend.requests("user_sign").isEmpty());
	}
}
