/*
 * Robolectric tests for the comment list PingLunActivity, opened with an "aid" extra. waitFor
 * counts the stub backend's comment_list requests and watches the progress view pd, so each check
 * runs only after page n is shown. The list's first and last children are a header and a footer.
 * The comment count is taken between them, and the "more" button is taken from inside the footer.
 * The tests cover paging to the end, a book with a single comment, and opening with no network.
 */
package com.xs.cn.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.xs.webad.R;

import stubs.NovelBackend;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PingLunActivityTest {

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		NovelBackend.reset();
	}

	private PingLunActivity open(String aid) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PingLunActivity.class).putExtra("aid", aid);
		PingLunActivity act = Robolectric.buildActivity(PingLunActivity.class, intent).setup().get();
		// Opening always waits until the first page request has been answered.
		waitFor(act, 1);
		return act;
	}

	/** Waits until the comment request number n has been answered and shown. */
	private void waitFor(PingLunActivity act, int n) throws InterruptedException {
		// Stops after 10 seconds or once n requests were made and pd is hidden. The extra 50 ms
		// sleep and idle let the rows be added after the progress view hides.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end
				&& (NovelBackend.requests("comment_list").size() < n || act.findViewById(R.id.pd).getVisibility() == View.VISIBLE)) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The comments shown: the list's rows between the header and the footer. */
	private int comments(PingLunActivity act) {
		// Subtracts 2 for the header and footer, so an empty list gives 0.
		return ((ViewGroup) act.findViewById(R.id.novel_sbxxy_splv)).getChildCount() - 2;
	}

	private Button moreButton(PingLunActivity act) {
		ViewGroup list = (ViewGroup) act.findViewById(R.id.novel_sbxxy_splv);
		ViewGroup footer = (ViewGroup) list.getChildAt(list.getChildCount() - 1);
		// The button is the footer's first child; once the last page is loaded the footer is
		// emptied and this returns null.
		return footer.getChildCount() == 0 ? null : (Button) footer.getChildAt(0);
	}

	@Test
	public void firstPageThenMoreUntilNoneAreLeft() throws Exception {
		PingLunActivity act = open("1001");
		// The first page holds 5 comments; child 1 is the first row after the header.
		assertEquals(5, comments(act));
		ViewGroup first = (ViewGroup) ((ViewGroup) act.findViewById(R.id.novel_sbxxy_splv)).getChildAt(1);
		assertEquals("雨写得真好，读着心里安静。", ((TextView) first.findViewById(R.id.shuping_item_content)).getText().toString());
		// more_pinglun stays invisible, because paging goes through the footer button.
		assertEquals(View.INVISIBLE, act.findViewById(R.id.more_pinglun).getVisibility());
		Button more = moreButton(act);
		assertEquals(View.VISIBLE, more.getVisibility());

		more.performClick();
		waitFor(act, 2);
		// Book 1001 has 7 comments, shown as 5 and then 2. The second request asks for page "2",
		// and after it the button is removed.
		assertEquals(7, comments(act));
		assertEquals(null, moreButton(act));
		assertEquals("2", NovelBackend.requests("comment_list").get(1).param("page"));
	}

	@Test
	public void aBookWithFewCommentsHidesMoreAndOfflineSaysSo() throws Exception {
		PingLunActivity act = open("1002");
		assertEquals(1, comments(act));
		// With a single comment the button still exists but is GONE.
		assertEquals(View.GONE, moreButton(act).getVisibility());

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no network and the servers stopped, the screen shows no rows, a GONE button and a
		// toast that mentions the network.
		shadowOf(cm).setActiveNetworkInfo(null);
		StubServers.stop();
		try {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), PingLunActivity.class).putExtra("aid", "1001");
			PingLunActivity off = Robolectric.buildActivity(PingLunActivity.class, intent).setup().get();
			long end = System.currentTimeMillis() + 10000;
			while (off.findViewById(R.id.pd).getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, comments(off));
			assertEquals(View.GONE, moreButton(off).getVisibility());
			assertTrue(ShadowToast.getTextOfLatestToast().contains("网络"));
		} finally {
			// Restarts the servers even if an assertion fails.
			StubServers.start();
		}
	}
}
