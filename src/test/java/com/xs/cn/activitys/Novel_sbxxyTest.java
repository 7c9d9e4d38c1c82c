/*
 * Robolectric tests for the book detail screen Novel_sbxxy, opened with a "newbook" bundle that
 * carries the article id and source. Before each test the stub servers are started, the backend is
 * reset and account 200001 is signed in. open then idles the main looper until either the title is
 * filled or the retry layout appears. The checks cover the buttons to the reader, catalogue,
 * comment and vote screens, the shelf and download actions, and the offline path where retry
 * reloads once the network is back.
 */
package com.xs.cn.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.db.DBAdapter;
import com.xs.webad.R;

import stubs.NovelBackend;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class Novel_sbxxyTest {
	/**
	 * The backend account that the signed-in user copies its uid and token from; the shelf checks
	 * use its uid.
	 */
	private NovelBackend.Account account;

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		NovelBackend.reset();
		account = NovelBackend.account("200001");
		User user = new User();
		user.setUid(account.uid);
		user.setToken(account.token);
		// The user is built from the account instead of logging in through the UI, so the screen's
		// requests carry a token the backend knows.
		UserHelper.getInstance().setUser(user);
	}

	private static Novel_sbxxy open(String aid, String source) throws InterruptedException {
		// The extras go into a Bundle stored under "newbook"; a null source is passed by the other
		// tests.
		Bundle bundle = new Bundle();
		bundle.putString("Articleid", aid);
		bundle.putString("source", source);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Novel_sbxxy.class).putExtra("newbook", bundle);
		Novel_sbxxy act = Robolectric.buildActivity(Novel_sbxxy.class, intent).setup().get();
		waitUntil(act, R.id.novel_name);
		return act;
	}

	/** Idles until the book is shown or the retry layout is. */
	private static void waitUntil(Novel_sbxxy act, int id) throws InterruptedException {
		// Polls for at most 10 seconds and idles the main looper each round so posted results
		// reach the views. A timeout returns without failing and leaves the following assertions
		// to report it.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end && ((TextView) act.findViewById(id)).getText().length() == 0
				&& act.findViewById(R.id.novel_network_unvaliable).getVisibility() != View.VISIBLE) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Waits for a toast whose text differs from before, so two toasts in a row can be told apart;
	 * when before is null, any toast ends the wait. On timeout the returned text may still equal
	 * before.
	 */
	private static String toastAfter(String before) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end && (ShadowToast.getTextOfLatestToast() == null
				|| ShadowToast.getTextOfLatestToast().equals(before))) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void showsTheBookAndStartsWhatABookOffers() throws Exception {
		Novel_sbxxy act = open("1001", "1");
		assertEquals("青山听雨", ((TextView) act.findViewById(R.id.novel_name)).getText().toString());
		assertEquals("作者：林远", ((TextView) act.findViewById(R.id.novel_author)).getText().toString());
		assertEquals("连载中", ((TextView) act.findViewById(R.id.novel_state)).getText().toString());
		assertEquals("一个小镇姑娘与一场连绵的雨。", ((TextView) act.findViewById(R.id.novel_intro)).getText().toString());
		// Opening a book sets SearchActivity.isBackFromNovel, a static flag shared with the search
		// screen.
		assertTrue(SearchActivity.isBackFromNovel);

		act.findViewById(R.id.novel_read).performClick();
		Intent read = shadowOf(act).getNextStartedActivity();
		assertEquals(Readbook.class.getName(), read.getComponent().getClassName());
		assertEquals("1001", read.getStringExtra("aid"));
		assertEquals("青山听雨", read.getStringExtra("title"));

		act.findViewById(R.id.novel_catalog).performClick();
		Intent catalog = shadowOf(act).getNextStartedActivity();
		assertEquals(BfMLActivity.class.getName(), catalog.getComponent().getClassName());
		assertEquals("1001", catalog.getStringExtra("aid"));

		act.findViewById(R.id.novel_comment).performClick();
		Intent comments = shadowOf(act).getNextStartedActivity();
		assertEquals(PingLunActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals("1001", comments.getStringExtra("aid"));

		act.findViewById(R.id.novel_month_ticket).performClick();
		// The vote dialog needs a server round trip. The loop fails after 10 seconds without a
		// showing dialog, and cancel closes the dialog so it does not carry over into later tests.
		long end = System.currentTimeMillis() + 10000;
		while (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) {
			assertTrue(System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		Dialog vote = ShadowDialog.getLatestDialog();
		vote.cancel();
	}

	@Test
	public void addToShelfKeepsItHereAndOnTheServerAndDownloadFetchesTheBook() throws Exception {
		Novel_sbxxy act = open("1002", null);
		act.findViewById(R.id.novel_add_shelf).performClick();
		assertEquals("已加入书架", toastAfter(null));
		// The book must be both in the local database under the user's uid and in the server's
		// shelf list.
		assertTrue(new DBAdapter(act).open().exitBookGx("1002", account.uid));
		assertTrue(NovelBackend.shelf(account.uid).contains("1002"));
		// A second add is refused. toastAfter gets the first message so that the wait ends only on
		// the new one.
		act.findViewById(R.id.novel_add_shelf).performClick();
		assertEquals("书架上已有这本书", toastAfter("已加入书架"));

		act.findViewById(R.id.novel_download).performClick();
		// Download shows a start toast and then a finish toast. A single chapter_list request
		// shows that the chapter list was fetched only once.
		assertEquals("《星海远航》下载完成", toastAfter("开始下载《星海远航》"));
		assertEquals(1, NovelBackend.requests("chapter_list").size());
	}

	@Test
	public void unknownBookOrOfflineShowRetryAndRetryLoads() throws Exception {
		// An id the backend does not know shows the retry layout instead of a title.
		Novel_sbxxy unknown = open("9999", null);
		assertEquals(View.VISIBLE, unknown.findViewById(R.id.novel_network_unvaliable).getVisibility());

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so the finally block can restore it for the retry and
		// for later tests.
		NetworkInfo online = cm.getActiveNetworkInfo();
		StubServers.stop();
		Novel_sbxxy act;
		try {
			// The servers are stopped and the reported network removed, so the screen finds no
			// connection and hides its content.
			shadowOf(cm).setActiveNetworkInfo(null);
			act = open("1003", null);
			assertEquals(View.VISIBLE, act.findViewById(R.id.novel_network_unvaliable).getVisibility());
			assertEquals(View.GONE, act.findViewById(R.id.novel_content).getVisibility());
		} finally {
			// Servers and network are restored even when an assertion fails, because the retry
			// below and later tests depend on them.
			StubServers.start();
			shadowOf(cm).setActiveNetworkInfo(online);
		}
		// Retry works on the same activity once the network is back: it loads the title and hides
		// the retry layout.
		act.findViewById(R.id.novel_retry).performClick();
		waitUntil(act, R.id.novel_name);
		assertEquals("剑起长河", ((TextView) act.findViewById(R.id.novel_name)).getText().toString());
		assertEquals(View.GONE, act.findViewById(R.id.novel_network_unvaliable).getVisibility());
	}
}
