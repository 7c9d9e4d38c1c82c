/*
 * Drives the chapter reader end to end against the stub backend. It covers opening from the shelf
 * with and without a saved mark, paging, the encoded chapter cache, VIP and unknown chapters,
 * offline reading and the check for new chapters at the end of the book. Each test starts from
 * ReadingTests.reset, so servers, recorded requests, cached books and the network switch are
 * fresh. Background loads are awaited through ReadingTests, which idles the main looper until a
 * view shows the expected text. The requests that NovelBackend records are counted to tell a read
 * from the cache apart from a server fetch.
 */
package com.xs.cn.activitys;

import static com.xs.cn.activitys.ReadingTests.online;
import static com.xs.cn.activitys.ReadingTests.waitForText;
import static com.xs.cn.activitys.ReadingTests.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.dorvalio.readnovel.beans.BFBook;
import com.dorvalio.readnovel.beans.Chapterinfo;
import com.dorvalio.readnovel.beans.RDBook;
import com.dorvalio.readnovel.beans.Shubenmulu;
import com.dorvalio.readnovel.db.LastReadTable;
import com.dorvalio.readnovel.task.CatalogUpdateTask;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.dorvalio.readnovel.utils.EnterBookContent;
import com.dorvalio.readnovel.utils.Util;
import com.readnovel.base.util.EncodeUtils;
import com.xs.webad.R;

import java.io.File;
import java.nio.file.Files;

import stubs.NovelBackend;

@RunWith(RobolectricTestRunner.class)
public class ReadbookTest {
	/**
	 * Plain activity used only as the launching context: JumpToReadPagerByMark starts the reader
	 * from it, and the test takes the started intent from its shadow to build the real Readbook.
	 */
	private Activity shelf;

	@Before
	public void setUp() throws Exception {
		ReadingTests.reset();
		shelf = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Builds and fully sets up a reader for one chapter. isVip is always 0 here, so the VIP test
	 * shows that the request's isvip flag is not taken from this extra.
	 */
	private static ActivityController<Readbook> open(String aid, String textid) {
		Intent it = new Intent().putExtra("aid", aid).putExtra("textid", textid).putExtra("isVip", 0);
		return Robolectric.buildActivity(Readbook.class, it).setup();
	}

	private static TextView title(Activity a) {
		return (TextView) a.findViewById(R.id.readbook_chapter_title);
	}

	private static TextView msg(Activity a) {
		return (TextView) a.findViewById(R.id.readbook_msg);
	}

	@Test
	public void opensFromShelfReadsCachedChapterPagesOnAndReopensWhereLeft() throws Exception {
		BFBook bf = new BFBook();
		bf.setArticleid("1004");
		bf.setTitle("夜航船");
		// A null mark means no chapter is chosen, so the reader fetches the catalogue and opens
		// the first chapter.
		EnterBookContent.JumpToReadPagerByMark(shelf, bf, null, null, false, -1);
		Intent first = shadowOf(shelf).getNextStartedActivity();
		ActivityController<Readbook> c = Robolectric.buildActivity(Readbook.class, first).setup();
		Readbook rb = c.get();
		// no chapter given: the catalogue is fetched and the first chapter shown
		waitForText(title(rb), "第一章 开船");
		assertTrue(rb.getPageWidget().getText().toString().startsWith("　　天黑以后"));
		// The cache file is named from book id, chapter id and the chapter's update time. Its raw
		// bytes must not hold the plain text, and encodeXor over them must give back the title
		// line, CRLF and the body.
		File file = CommonUtils.bookFile(CommonUtils.getBookFile("1004", "100401", "1700003000"));
		byte[] raw = Files.readAllBytes(file.toPath());
		assertFalse(new String(raw, "UTF-8").contains("天黑以后"));
		assertTrue(new String(EncodeUtils.encodeXor(raw), "UTF-8").startsWith("第一章 开船\r\n　　天黑以后"));

		// One volume-key step forward turns the page, so the position must be past 0 and the next
		// open should land on this same page.
		rb.getPageWidget().doVolumeEvent(true);
		int posi = rb.getPageWidget().getPosition();
		String page2 = rb.getPageWidget().getText().toString();
		assertTrue(posi > 0);
		// Tearing the reader down is what stores the last-read mark checked below, holding chapter
		// id and page position.
		c.pause().stop().destroy();

		LastReadTable table = new LastReadTable(shelf);
		RDBook mark = table.queryLastBookById("1004", "-1");
		assertEquals("100401", mark.getTextId());
		assertEquals(posi, mark.getPosi());
		EnterBookContent.JumpToReadPagerByMark(shelf, bf, mark, null, false, -1);
		rb = Robolectric.buildActivity(Readbook.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
		waitForText(title(rb), "第一章 开船");
		assertEquals(page2, rb.getPageWidget().getText().toString());
		// read from the cache file: the server was asked for chapter 1 once
		assertEquals(1, countChapterRequests("100401"));

		// The next chapter comes from the server, and the last-read mark follows it to 100402.
		rb.findViewById(R.id.readbook_next).performClick();
		waitForText(title(rb), "第二章 起雾");
		assertTrue(rb.getPageWidget().getText().toString().contains("雾一直没有散"));
		assertEquals("100402", table.queryLastBookById("1004", "-1").getTextId());
	}

	/**
	 * Counts recorded chapter_content requests whose textid parameter matches; a chapter read from
	 * its cache file adds none.
	 */
	private static int countChapterRequests(String textid) {
		int n = 0;
		for (NovelBackend.Request r : NovelBackend.requests("chapter_content")) {
			if (textid.equals(r.param("textid"))) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void vipAndUnknownChaptersShowTheirMessagesAndCacheNothing() throws Exception {
		// Chapter 100103 answers with the VIP message. Its request carries isvip 1 although the
		// intent passed 0, and no cache file is written for it.
		Readbook rb = open("1001", "100103").get();
		waitForText(msg(rb), "本章为VIP章节，订阅后才能阅读");
		assertEquals("1", NovelBackend.requests("chapter_content").get(0).param("isvip"));
		assertFalse(CommonUtils.bookFile(CommonUtils.getBookFile("1001", "100103", "1700000200")).exists());

		// A chapter id the server does not know ends in the load-failure message.
		rb = open("1001", "100199").get();
		waitForText(msg(rb), "章节加载失败");
	}

	@Test
	public void offlineTheCachedChapterStillOpensAndAnUncachedOneAsksForTheNetwork() throws Exception {
		// This first open runs online only to cache chapter 4; the single recorded request comes
		// from here.
		ActivityController<Readbook> c = open("1004", "100404");
		waitForText(title(c.get()), "第四章 天亮");
		c.pause().stop().destroy();

		online(false);
		Readbook rb = open("1004", "100404").get();
		waitForText(title(rb), "第四章 天亮");
		assertTrue(rb.getPageWidget().getText().toString().contains("雾散了"));
		// Still one request: the offline open read the file and did not touch the backend.
		assertEquals(1, NovelBackend.requests("chapter_content").size());

		// the chapter before is not cached
		rb.findViewById(R.id.readbook_pre).performClick();
		// Offline, the reader shows the network message instead of asking, so the request count
		// stays at 1.
		waitForText(msg(rb), "网络不给力");
		assertEquals(1, NovelBackend.requests("chapter_content").size());
	}

	@Test
	public void atTheLastChapterNewChaptersAreFetchedThenTheEndIsTold() throws Exception {
		// the stored catalogue knows only the first chapter of the two
		Shubenmulu old = new Shubenmulu();
		Chapterinfo ch = new Chapterinfo();
		ch.setId("100201");
		ch.setTitle("第一章 启航");
		ch.setUpdate_time("1700001000");
		old.getMulist().add(ch);
		// Util.write stores this one-chapter catalogue for book 1002, so the reader's list ends at
		// chapter one until an update is fetched.
		Util.write("1002", old);

		Readbook rb = open("1002", "100201").get();
		waitForText(title(rb), "第一章 启航");
		rb.findViewById(R.id.readbook_next).performClick();
		// Next on the last known chapter checks for new chapters. The toast reports one added, and
		// the stored catalogue grows to 2.
		waitForToast("成功更新1章内容!");
		assertEquals(2, Util.read("1002").getMulist().size());

		rb.findViewById(R.id.readbook_next).performClick();
		waitForText(title(rb), "第二章 信号");
		// Counted here so the next step can prove that one more update check is made before the
		// end dialog.
		int checks = NovelBackend.requests("update_info").size();
		rb.findViewById(R.id.readbook_next).performClick();
		// With no newer chapter, the end of the book is told in a message dialog naming the last
		// title.
		AlertDialog end = ReadingTests.waitForAlert();
		assertEquals("已经读到最后一章（第二章 信号），本书已完结，感谢阅读！",
				shadowOf(end).getMessage().toString());
		assertEquals(checks + 1, NovelBackend.requests("update_info").size());
	}

	@Test
	public void aCatalogueCheckBeforeAnyChapterIsSetEndsQuietly() throws Exception {
		// Caching chapter 4 online gives the book a stored catalogue while chapter 3 stays
		// uncached.
		ActivityController<Readbook> c = open("1004", "100404");
		waitForText(title(c.get()), "第四章 天亮");
		c.pause().stop().destroy();
		online(false);
		final Readbook rb = open("1004", "100403").get();
		// Offline, chapter 3 cannot load, so no chapter is set when the catalogue task runs.
		waitForText(msg(rb), "网络不给力");
		// The test only waits for the reader's message to be hidden after the task; nothing else
		// is asserted.
		new CatalogUpdateTask(rb, "1004", true).execute();
		ReadingTests.waitFor("the end told", new ReadingTests.Cond() {
			public boolean ok() {
				return !msg(rb).isShown();
			}
		});
	}
}
