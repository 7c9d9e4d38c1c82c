/*
 * Tests the user centre tab of MainActivity with UcTestSupport and NovelBackend. openTab builds
 * the activity and keeps it in hub, which text, waitFor, opens and pull all read, so openTab must
 * be called first. Values changed through NovelBackend.centre appear after a pull-to-refresh.
 * started matches each screen the tab starts by its bare class name.
 */
package com.dorvalio.readnovel.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.dorvalio.readnovel.common.LocalStore;
import com.xs.cn.activitys.MainActivity;
import com.xs.cn.activitys.UcTestSupport;
import com.xs.webad.R;

import stubs.NovelBackend;

@RunWith(RobolectricTestRunner.class)
public class PersonCenterFragmentTest {
	private MainActivity hub;

	@Before
	public void setUp() throws Exception {
		// UcTestSupport.setUp runs before each test; signing in and going offline are done inside
		// the tests that need them.
		UcTestSupport.setUp();
	}

	private MainActivity openTab() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra("id", R.id.main_usercenter);
		return hub = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private String text(int id) {
		return ((TextView) hub.findViewById(id)).getText().toString();
	}

	private void waitFor(final int id, final String text) throws Exception {
		UcTestSupport.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Polls until the view's text equals the expected text.
				return text.equals(text(id));
			}
		});
	}

	/** Clicks the view and waits for the screen it starts. */
	private void opens(int id, String screen) throws Exception {
		hub.findViewById(id).performClick();
		started(screen);
	}

	private void started(String screen) throws Exception {
		// A one-element array lets the callable keep the intent it took. getNextStartedActivity
		// removes the intent it returns, so each screen is checked only once.
		final Intent[] started = new Intent[1];
		UcTestSupport.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return (started[0] = shadowOf(hub).getNextStartedActivity()) != null;
			}
		});
		// The greedy .*\. removes everything up to the last dot; for example,
		// .activitys.SignInActivity becomes SignInActivity.
		assertEquals(screen, started[0].getComponent().getShortClassName().replaceFirst(".*\\.", ""));
	}

	private void pull() {
		View v = hub.findViewById(R.id.refresh_root);
		long t = SystemClock.uptimeMillis();
		// A vertical drag on refresh_root at x 50, from y 10 down to 400, all with one timestamp,
		// pulls the page down to refresh it.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 200 },
				{ MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } }) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
		}
	}

	@Test
	public void showsTheUsersCentreAndItsRowsOpenWhatTheyName() throws Exception {
		UcTestSupport.signIn(UcTestSupport.READER);
		openTab();
		waitFor(R.id.tv_username, "书友01");
		assertEquals("120", text(R.id.tv_ydbCount));
		// The reader's unread count is shown capped as 99+.
		assertEquals("99+", text(R.id.iv_red_news));
		assertEquals(View.VISIBLE, hub.findViewById(R.id.iv_red_qiandao).getVisibility());
		assertEquals(View.VISIBLE, hub.findViewById(R.id.iv_red_renwu).getVisibility());
		assertEquals(0xFFFF8F00,
				((GradientDrawable) hub.findViewById(R.id.tv_month).getBackground()).getColor().getDefaultColor());

		// pulled down, it asks again: 42 unread, signed in today
		NovelBackend.Centre a = NovelBackend.centre(UcTestSupport.READER);
		a.unread = 42;
		// signDay is set to today's ISO date, so after the pull the reader counts as signed in and
		// the sign-in dot disappears.
		a.signDay = java.time.LocalDate.now().toString();
		pull();
		waitFor(R.id.iv_red_news, "42");
		assertEquals(View.GONE, hub.findViewById(R.id.iv_red_qiandao).getVisibility());

		opens(R.id.rl_yuedubicount, "KeYongYuEActivity");
		opens(R.id.bt_qiandao, "SignInActivity");
		opens(R.id.bt_renwu, "UserCenterTask");
		opens(R.id.bt_news, "UserCenterNews");
		// Opening the news screen clears its badge.
		assertEquals(View.GONE, hub.findViewById(R.id.iv_red_news).getVisibility());
		opens(R.id.rl_dingyue, "MySubVipActivity");
		opens(R.id.bt_chongzhi, "BaseConsumeCenter");
		opens(R.id.rl_changeuser, "LoginActivity");
		opens(R.id.ll_userinfo, "MyInfoActivity");
		opens(R.id.rl_ewangame, "GameCenterActivity");
		opens(R.id.rl_authorcenter, "ReadingActivity");
		hub.findViewById(R.id.rl_jifenqiang).performClick();
		assertEquals("暂无推荐应用", ShadowToast.getTextOfLatestToast());
		// settings: the sliding menu, which lists the subscription pages
		hub.findViewById(R.id.title_btn_right1).performClick();
		assertTrue(hub.getSlidingMenu().isMenuShowing());
		opens(R.id.menu_myfence, "MySubFenceActivity");
		opens(R.id.menu_mydiscount, "MySubDiscountActivity");
		opens(R.id.menu_dashang, "UserCenterDashang");
	}

	@Test
	public void withoutAUserItOpensLoginAndOfflineItOnlySaysSo() throws Exception {
		// When logged out, the tab opens LoginActivity straight away.
		LocalStore.setCurLoginStatus(RuntimeEnvironment.getApplication(), LocalStore.UserLoginStatus.logout);
		openTab();
		started("LoginActivity");

		LocalStore.setCurLoginStatus(RuntimeEnvironment.getApplication(), LocalStore.UserLoginStatus.login);
		UcTestSupport.signIn(UcTestSupport.READER);
		UcTestSupport.offline();
		openTab();
		UcTestSupport.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("网络不给力，请检查网络设置！", ShadowToast.getTextOfLatestToast());
		// Offline, the tab only shows a toast: it makes no user_info request and starts no screen.
		assertTrue(NovelBackend.requests("user_info").isEmpty());
		assertNull(shadowOf(hub).getNextStartedActivity());
	}
}
