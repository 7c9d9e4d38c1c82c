/*
 * Tests of the balance screen KeYongYuEActivity. The UID and TOKEN extras go to the server's
 * user_remain call. The screen then either shows the balance held in NovelBackend's centre record
 * or shows a toast. UcTestSupport.setUp prepares each test, and UcTestSupport also supplies the
 * waiting and offline helpers.
 */
package com.xs.cn.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.xs.webad.R;

import stubs.NovelBackend;

@RunWith(RobolectricTestRunner.class)
public class KeYongYuEActivityTest {

	@Before
	public void setUp() throws Exception {
		UcTestSupport.setUp();
	}

	private KeYongYuEActivity open(String uid, String token) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), KeYongYuEActivity.class);
		intent.putExtra("UID", uid);
		intent.putExtra("TOKEN", token);
		return Robolectric.buildActivity(KeYongYuEActivity.class, intent).setup().get();
	}

	@Test
	public void showsTheBalanceTheServerKeeps() throws Exception {
		// The balance is set on the server before the screen opens; the screen shows the number
		// followed by its unit.
		NovelBackend.centre(UcTestSupport.READER).yuedubi = 135;
		final TextView remain = (TextView) open(UcTestSupport.READER,
				NovelBackend.account(UcTestSupport.READER).token).findViewById(R.id.keyongyue_remain);
		UcTestSupport.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return remain.getText().toString().startsWith("135");
			}
		});
		assertEquals("135 阅读币", remain.getText().toString());
	}

	@Test
	public void aWrongTokenOrNoNetworkShowsAToast() throws Exception {
		open(UcTestSupport.READER, "stale");
		UcTestSupport.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The test waits for any toast, then checks which one it is.
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("抱歉，获取信息失败，请稍后重试！", ShadowToast.getTextOfLatestToast());

		// Toasts are cleared, so the earlier failure toast cannot pass for the offline one.
		ShadowToast.reset();
		UcTestSupport.offline();
		open(UcTestSupport.READER, NovelBackend.account(UcTestSupport.READER).token);
		// Offline, the toast is present right after setup without waiting, and user_remain still
		// has only the one request from the stale-token case.
		assertEquals("网络不给力，请检查网络设置！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, NovelBackend.requests("user_remain").size());
	}
}
