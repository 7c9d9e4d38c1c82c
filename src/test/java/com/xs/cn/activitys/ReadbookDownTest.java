/*
 * Robolectric tests for opening local books in ReadbookDown. They use a TXT file handed to
 * MainActivity by a VIEW intent, UMD files opened through EnterBookContent.JumpToReadPagerByPath,
 * a truncated UMD and a missing path. openReader waits for the caller to start the reader, builds
 * the reader from that intent and idles until its page label is filled or it finishes. Books are
 * then checked on the local shelf under source "localimport" and the current uid, and reopening a
 * book must land where reading stopped.
 */
package com.xs.cn.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.dorvalio.readnovel.beans.BFBook;
import com.dorvalio.readnovel.db.DBAdapter;
import com.dorvalio.readnovel.formatter.UmdFiles;
import com.dorvalio.readnovel.utils.EnterBookContent;
import com.dorvalio.readnovel.utils.Util;
import com.xs.webad.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class ReadbookDownTest {
	/**
	 * Test files go into a temporary folder that JUnit removes after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		stubs.StubServers.start();
	}

	@Test
	public void txtFileFromTheHubIsShelvedReadInChaptersAndReopenedWhereLeft() throws Exception {
		StringBuilder first = new StringBuilder();
		// 200 lines make the first chapter span two pages. The text is encoded in GBK, and its two
		// chapter headings split it into two chapters.
		for (int i = 0; i < 200; i++) {
			first.append("青山绿水。\n");
		}
		File txt = write("山海.txt", ("第一章 出山\n" + first + "第二章 入海\n大海无边。\n").getBytes("GBK"));
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(txt));
		ActivityController<MainActivity> hubController = Robolectric.buildActivity(MainActivity.class, view).setup();
		MainActivity hub = hubController.get();

		ActivityController<ReadbookDown> reader = openReader(hub);
		assertEquals("第一章 出山", text(reader, R.id.readbookdown_title));
		assertTrue(text(reader, R.id.readbookdown_content).startsWith("青山绿水。"));
		// The label gives the chapter over the total, then the page over the total.
		assertEquals("1/2章  1/2页", text(reader, R.id.readbookdown_page));
		// The first next goes to page 2 of chapter one, and the second enters chapter two, which
		// fits on one page.
		click(reader, R.id.readbookdown_next);
		click(reader, R.id.readbookdown_next);
		assertEquals("第二章 入海", text(reader, R.id.readbookdown_title));
		assertEquals("大海无边。", text(reader, R.id.readbookdown_content));
		// Previous from the start of chapter two goes back to the last page of chapter one.
		click(reader, R.id.readbookdown_pre);
		assertEquals("1/2章  2/2页", text(reader, R.id.readbookdown_page));
		// Destroying the reader records where reading stopped, which the reopen below relies on.
		reader.pause().stop().destroy();

		BFBook book = shelf(hub).get(0);
		// The shelf title is the file name without its extension, the book URL is the file's path,
		// and Util.read gives the 2 chapters.
		assertEquals("山海", book.getTitle());
		assertEquals(txt.getPath(), book.getBookURL());
		assertEquals(2, Util.read(book.getArticleid()).getMulist().size());

		// Delivering the same VIEW intent to the hub again reopens the book at chapter one, page
		// 2, without adding a second shelf entry.
		hubController.newIntent(view);
		reader = openReader(hub);
		assertEquals("第一章 出山", text(reader, R.id.readbookdown_title));
		assertEquals("1/2章  2/2页", text(reader, R.id.readbookdown_page));
		assertEquals(1, shelf(hub).size());
		// the hub's start-up notice comes seconds later: a finished hub drops it
		hub.finish();
	}

	@Test
	public void umdFileIsDecodedReadByChapterAndReopenedAtTheLastChapter() throws Exception {
		File umd = UmdFiles.write(new File(folder.getRoot(), "星河.umd"), "星河",
				new String[] { "第一回 星起", "第二回 河落", "第三回 归来" },
				new String[] { "星光满天。\n夜色如水。", "银河倒挂。", "踏月归来。" }, 13);
		// A plain Activity is the caller, so the intent it starts can be captured through its
		// shadow.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EnterBookContent.JumpToReadPagerByPath(activity, umd.getPath(), true, false, "localimport");

		ActivityController<ReadbookDown> reader = openReader(activity);
		assertEquals("第一回 星起", text(reader, R.id.readbookdown_title));
		// The "\n" inside the chapter comes back as "\r\n" after decoding.
		assertEquals("星光满天。\r\n夜色如水。", text(reader, R.id.readbookdown_content));
		click(reader, R.id.readbookdown_next);
		assertEquals("第二回 河落", text(reader, R.id.readbookdown_title));
		assertEquals("银河倒挂。", text(reader, R.id.readbookdown_content));
		reader.pause().stop().destroy();

		EnterBookContent.JumpToReadPagerByPath(activity, umd.getPath(), true, false, "localimport");
		reader = openReader(activity);
		// A UMD reopens at the chapter last shown, here chapter 2 of 3 on its only page.
		assertEquals("第二回 河落", text(reader, R.id.readbookdown_title));
		assertEquals("2/3章  1/1页", text(reader, R.id.readbookdown_page));
		BFBook book = shelf(activity).get(0);
		assertEquals("星河", book.getTitle());
		assertEquals(3, Util.read(book.getArticleid()).getMulist().size());
	}

	@Test
	public void corruptUmdFileClosesTheReaderWithAMessage() throws Exception {
		File good = UmdFiles.write(new File(folder.getRoot(), "好.umd"), "好",
				new String[] { "一" }, new String[] { "正文正文正文" }, 0x8000);
		// Cutting a valid file to half its bytes makes it fail to parse. The reader must finish
		// itself and show the parse-failure toast.
		byte[] all = java.nio.file.Files.readAllBytes(good.toPath());
		File bad = write("坏.umd", java.util.Arrays.copyOf(all, all.length / 2));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EnterBookContent.JumpToReadPagerByPath(activity, bad.getPath(), true, false, "localimport");

		ActivityController<ReadbookDown> reader = openReader(activity);
		assertTrue(reader.get().isFinishing());
		assertEquals("解析失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void missingPathGivesTheToastAndOpensNothing() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		EnterBookContent.JumpToReadPagerByPath(activity, new File(folder.getRoot(), "无.txt").getPath(),
				true, false, "localimport");
		// For a missing file no reader is started. The idle lets the posted toast show, and
		// nothing is put on the shelf.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("打开失败,找不到指定文件!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(shelf(activity).isEmpty());
	}

	private File write(String name, byte[] data) throws Exception {
		File f = new File(folder.getRoot(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	/** Waits for the reader the caller starts, then for the reader to load the book. */
	private ActivityController<ReadbookDown> openReader(Activity caller) throws Exception {
		Intent intent = null;
		// Polls 200 times, 25 ms apart, for the caller's next started activity, idling first
		// because the start may have been posted.
		for (int i = 0; i < 200 && intent == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(caller).getNextStartedActivity();
			if (intent == null) {
				Thread.sleep(25);
			}
		}
		assertNotNull(intent);
		assertEquals(ReadbookDown.class.getName(), intent.getComponent().getClassName());
		ActivityController<ReadbookDown> reader = Robolectric.buildActivity(ReadbookDown.class, intent).setup();
		// Then waits up to 200 rounds for the page label to fill, or for the reader to finish as
		// it does for a corrupt file.
		for (int i = 0; i < 200 && text(reader, R.id.readbookdown_page).length() == 0
				&& !reader.get().isFinishing(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return reader;
	}

	private Vector<BFBook> shelf(Activity activity) {
		Vector<BFBook> books = new Vector<BFBook>();
		DBAdapter db = new DBAdapter(activity);
		db.open();
		// Fills books with the rows for uid() and source "localimport", and closes the adapter
		// each time.
		db.queryBFDataBySource(books, uid(), "localimport");
		db.close();
		return books;
	}

	private static String uid() {
		com.dorvalio.readnovel.beans.User user = com.dorvalio.readnovel.common.UserHelper.getInstance().getUser();
		// With no signed-in user or no uid, "-1" is used as the uid for the shelf query.
		return user != null && user.getUid() != null ? user.getUid() : "-1";
	}

	private static String text(ActivityController<ReadbookDown> reader, int id) {
		return ((TextView) reader.get().findViewById(id)).getText().toString();
	}

	private static void click(ActivityController<ReadbookDown> reader, int id) {
		reader.get().findViewById(id).performClick();
		// Idles after each click so the page change is drawn before the next read.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
