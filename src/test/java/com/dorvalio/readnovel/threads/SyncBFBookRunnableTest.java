/*
 * Tests SyncBFBookRunnable, which merges the local bookshelf with the server's favourites for a
 * signed-in user. Setup puts books 1001 and 1002 on account 200001's server shelf. shelve() writes
 * local shelf rows, where uid "-1" holds guest books. After a run the tests compare the local
 * shelf, the book table, the handler messages and the server shelf. The upload of guest books runs
 * later, so the server shelf is polled.
 */
package com.dorvalio.readnovel.threads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.dorvalio.readnovel.beans.BFBook;
import com.dorvalio.readnovel.db.DBAdapter;
import com.xs.cn.http.HttpImpl;

import stubs.NovelBackend;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SyncBFBookRunnableTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final DBAdapter db = new DBAdapter(app);
	/**
	 * Records the what code of every message the runnable posts to the handler.
	 */
	private final List<Integer> messages = new ArrayList<Integer>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(msg.what);
		}
	};
	private FragmentActivity activity;
	private NovelBackend.Account user;

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		NovelBackend.reset();
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		user = NovelBackend.account("200001");
		HttpImpl.synMyfavor(app, user.uid, user.token, "1001,1002", "");
	}

	/**
	 * A book row is inserted only if none exists, then a shelf link is added for the given uid, so
	 * several users can share one book row.
	 */
	private void shelve(String uid, String aid, String source) {
		BFBook b = new BFBook();
		b.setArticleid(aid);
		b.setSource(source);
		// Skipping an existing row keeps one book row per id when two users shelve the same book.
		if (!db.exitBookBF1(aid)) {
			db.insertBook(b);
		}
		db.insertGx(aid, uid, 0);
	}

	private HashSet<String> localShelf(String uid) {
		HashSet<String> ids = new HashSet<String>();
		for (BFBook b : db.queryMyBFData(new Vector<BFBook>(), uid)) {
			ids.add(b.getArticleid());
		}
		return ids;
	}

	@Test
	public void serverBooksComeDownGuestBooksGoUpAndBooksGoneFromTheServerGo() throws Exception {
		shelve("-1", "1003", null);
		shelve("-1", "L1", "localimport");
		shelve(user.uid, "1001", null);
		shelve(user.uid, "1004", null);

		// run() is called directly on the test thread; its handler messages are only delivered
		// when the main looper is idled on the next line.
		new SyncBFBookRunnable(activity, user.uid, user.token, handler, false).run();
		shadowOf(Looper.getMainLooper()).idle();

		// Exactly one message, with code 2, is sent after a successful sync.
		assertEquals(Arrays.asList(2), messages);
		// The user ends with the server's 1001 and 1002 plus both guest books, including the local
		// import, and the guest's own shelf is emptied.
		assertEquals(new HashSet<String>(Arrays.asList("1001", "1002", "1003", "L1")), localShelf(user.uid));
		assertTrue(localShelf("-1").isEmpty());
		// 1004 was shelved locally but is not on the server, so its book row is deleted.
		assertNull(db.queryBook("1004"));
		BFBook down = db.queryBook("1002");
		// 1002 came only from the server, so its title, online flag and last update time come from
		// the stub's book data.
		assertEquals("星海远航", down.getTitle());
		assertEquals(1, down.getIsonline());
		assertEquals(1700001100L, down.getLastupdate());

		long end = System.currentTimeMillis() + 10000;
		// The guest book reaches the server asynchronously, so this waits up to ten seconds for
		// 1003 to appear.
		while (!NovelBackend.shelf(user.uid).contains("1003") && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		// The local import L1 is never uploaded; only 1003 is added to the server shelf.
		assertEquals(new HashSet<String>(Arrays.asList("1001", "1002", "1003")), NovelBackend.shelf(user.uid));
	}

	@Test
	public void offlineOnlyTellsTheUserAndAWrongTokenChangesNothing() throws Exception {
		shelve(user.uid, "1004", null);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored for the second half of the test.
		NetworkInfo wifi = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		new SyncBFBookRunnable(activity, user.uid, user.token, handler, false).run();
		shadowOf(Looper.getMainLooper()).idle();
		// Offline the runnable only shows this toast: it sends no message and makes no my_favor
		// request.
		assertEquals("网络不给力，请检查网络设置", ShadowToast.getTextOfLatestToast());
		assertTrue(messages.isEmpty());
		assertFalse(NovelBackend.requests("my_favor").size() > 0);

		shadowOf(cm).setActiveNetworkInfo(wifi);
		new SyncBFBookRunnable(activity, user.uid, "wrong", handler, false).run();
		shadowOf(Looper.getMainLooper()).idle();
		// With a wrong token, message 2 is still sent, but the local shelf keeps 1004 unchanged.
		assertEquals(Arrays.asList(2), messages);
		assertEquals(new HashSet<String>(Arrays.asList("1004")), localShelf(user.uid));
	}
}
