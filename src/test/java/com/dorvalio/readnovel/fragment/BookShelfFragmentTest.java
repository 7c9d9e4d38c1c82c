/*
 * Tests the shelf list inside MainActivity with stub servers. shelve writes books and guest or
 * user shelf links straight into DBAdapter. start opens the activity and waits, through
 * ShelfTests, until the rendered rows match. deleteRow deletes through the long-press popup. Rows
 * read as title|author|reading status|update mark, and logIn also seeds the user's server shelf so
 * deletions can be checked against NovelBackend.
 */
package com.dorvalio.readnovel.fragment;

import static com.dorvalio.readnovel.fragment.ShelfTests.rows;
import static com.dorvalio.readnovel.fragment.ShelfTests.shelf;
import static com.dorvalio.readnovel.fragment.ShelfTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.dorvalio.readnovel.beans.BFBook;
import com.dorvalio.readnovel.beans.RDBook;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.db.DBAdapter;
import com.dorvalio.readnovel.db.LastReadTable;
import com.dorvalio.readnovel.db.orm.dao.impl.VersionShowDao;
import com.dorvalio.readnovel.db.orm.dao.impl.VersionShowDao.VersionShowEnum;
import com.xs.cn.activitys.BookApp;
import com.xs.cn.activitys.MainActivity;
import com.xs.cn.activitys.Readbook;
import com.xs.cn.http.HttpImpl;
import com.xs.webad.R;

import stubs.NovelBackend;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class BookShelfFragmentTest {
	private final DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		NovelBackend.reset();
		// With no user set, books shelved for uid "-1" are the ones the activity shows, until
		// logIn sets a user.
		UserHelper.getInstance().setUser(null);
		// Marks the app as initialised and records the newbie guide through VersionShowDao, so
		// these tests start at the shelf rather than the guide.
		BookApp.isInit = true;
		VersionShowDao.getInstance().update(VersionShowEnum.newbie_guide);
	}

	/** Puts a book on uid's shelf; title, author, source and last update as given. */
	private void shelve(String uid, String aid, String title, String author, String source, long lastupdate) {
		BFBook b = new BFBook();
		b.setArticleid(aid);
		b.setTitle(title);
		b.setAuthor(author);
		b.setSource(source);
		// Only local books get a file path, built from the id; for example, local1 gets
		// /sdcard/local1.txt.
		b.setBookURL("localimport".equals(source) ? "/sdcard/" + aid + ".txt" : null);
		b.setLastupdate(lastupdate);
		// Unlike the DBAdapterTest helper, this inserts the book row without checking for an
		// existing one.
		db.insertBook(b);
		db.insertGx(aid, uid, 0);
	}

	private void start(final String... expectedRows) throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor("rows " + Arrays.toString(expectedRows), new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the adapter is set and the rows equal the expected ones, in the same
				// order.
				return shelf().getAdapt() != null && rows().equals(Arrays.asList(expectedRows));
			}
		});
	}

	private void deleteRow(int position) throws Exception {
		ListView list = (ListView) shelf().getView().findViewById(R.id.bookshelf_list);
		// The long-click listener is called directly with the row's child view. It opens the popup
		// kept in curpop, whose delete button is clicked next.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
		assertTrue(shelf().getCurpop().isShowing());
		shelf().getCurpop().getContentView().findViewById(R.id.bookshelf_pop_delete).performClick();
		// Any toast marks the end of the deletion, whether it reports success or failure.
		waitFor("deleted", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
	}

	@Test
	public void listsTheShelfFillingInBooksAfterALocalOneMarkingUpdatesAndOpensTheLastRead() throws Exception {
		// newest first on the shelf: 1001, the local book, 1002
		shelve("-1", "1002", null, null, null, 1);
		shelve("-1", "local1", "本地的书", null, "localimport", 0);
		shelve("-1", "1001", null, null, null, 1700000200L);
		RDBook rd = new RDBook();
		rd.setArticleId("1001");
		rd.setTextId("100102");
		rd.setTextTitle("第二章");
		new LastReadTable(RuntimeEnvironment.getApplication()).saveLastBook(rd, "-1");

		// 1001 and 1002 were stored without title or author, so those fields are filled in from
		// the server. 1001's row shows the chapter saved by LastReadTable, and only 1002, stored
		// with lastupdate 1, ends with 更新.
		start("青山听雨|林远|上次读到：第二章|", "本地的书|本地书籍|还未阅读|", "星海远航|周岩|还未阅读|更新");

		ListView list = (ListView) shelf().getView().findViewById(R.id.bookshelf_list);
		// Row 0 is 1001, so the click opens Readbook at its last read chapter, 100102.
		list.performItemClick(list, 0, 0);
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(Readbook.class.getName(), started.getComponent().getClassName());
		assertEquals("1001", started.getStringExtra("aid"));
		assertEquals("100102", started.getStringExtra("textid"));
	}

	/** The data file's user, logged in, with 1001 and 1002 on both shelves. */
	private NovelBackend.Account logIn() throws Exception {
		NovelBackend.Account a = NovelBackend.account("200001");
		User user = new User();
		user.setUid(a.uid);
		user.setToken(a.token);
		UserHelper.getInstance().setUser(user);
		// Puts 1001 and 1002 on the user's server shelf first, so a test can see what a delete
		// removes there.
		HttpImpl.synMyfavor(RuntimeEnvironment.getApplication(), a.uid, a.token, "1001,1002", "");
		shelve(a.uid, "1002", "星海远航", "周岩", null, 1700001100L);
		shelve(a.uid, "1001", "青山听雨", "林远", null, 1700000200L);
		// 1001 is shelved last, so it heads the list.
		start("青山听雨|林远|还未阅读|", "星海远航|周岩|还未阅读|");
		return a;
	}

	@Test
	public void deletingOnlineTakesTheBookOffTheServerShelfToo() throws Exception {
		NovelBackend.Account a = logIn();

		deleteRow(0);

		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("星海远航|周岩|还未阅读|"), rows());
		assertEquals(Collections.singleton("1002"), NovelBackend.shelf(a.uid));
	}

	@Test
	public void offlineTheBookLeavesOnlyTheLocalShelfAndIsKeptForALaterSync() throws Exception {
		NovelBackend.Account a = logIn();
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is dropped only after the list has loaded, so only the delete runs offline.
		shadowOf(cm).setActiveNetworkInfo(null);

		deleteRow(1);

		assertEquals("删除失败", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("青山听雨|林远|还未阅读|"), rows());
		// The row is still removed locally, and the failed server delete is queued under
		// unsync_books in the readnovel preferences.
		assertEquals("1002", main.getSharedPreferences("readnovel", 0).getString("unsync_books", ""));
		assertEquals(new HashSet<String>(Arrays.asList("1001", "1002")), NovelBackend.shelf(a.uid));
	}

	@Test
	public void aGuestDeletesFromTheLocalShelfWithOneToast() throws Exception {
		shelve("-1", "1001", "青山听雨", "林远", null, 1700000200L);
		start("青山听雨|林远|还未阅读|");

		deleteRow(0);

		// A guest delete shows exactly one toast and sends no syn_myfavor request.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.emptyList(), rows());
		assertEquals(0, db.queryMyBFCount("-1"));
		assertTrue(NovelBackend.requests("syn_myfavor").isEmpty());
	}
}
