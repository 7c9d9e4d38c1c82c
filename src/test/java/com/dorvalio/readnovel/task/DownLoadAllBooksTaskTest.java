/*
 * Checks that the download-all task resumes after the last chapter recorded in the DownBookRecord
 * table instead of starting again. The test seeds a record saying two of four chapters are stored,
 * then runs the task offline and online. Each run goes through download(), which waits for the
 * task's Handler message. Results are read back from the stub backend's chapter_content requests,
 * the chapter files and the refreshed record.
 */
package com.dorvalio.readnovel.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.dorvalio.readnovel.db.orm.dao.XSDBHelper;
import com.dorvalio.readnovel.db.orm.model.DownBookRecord;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.dorvalio.readnovel.utils.Util;
import com.j256.ormlite.dao.Dao;
import com.readnovel.base.db.orm.DBHelper;
import com.xs.cn.activitys.ReadingTests;
import com.xs.cn.http.HttpImpl;

import java.util.ArrayList;
import java.util.List;

import stubs.NovelBackend;

@RunWith(RobolectricTestRunner.class)
public class DownLoadAllBooksTaskTest {
	/**
	 * The message code the task sent to the handler; null means no message has arrived yet.
	 */
	private Integer done;

	private void download(Activity act) throws Exception {
		// Cleared before every run so the wait cannot be satisfied by the previous run's message.
		done = null;
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				done = msg.what;
			}
		};
		new DownLoadAllBooksTask(act, "1004", h, 1, 2).execute();
		ReadingTests.waitFor("the download", new ReadingTests.Cond() {
			public boolean ok() {
				return done != null;
			}
		});
		// Both the offline and the online runs must end with message code 1; the offline run does
		// not report a different code.
		assertEquals(Integer.valueOf(1), done);
	}

	private static List<String> fetched() {
		List<String> ids = new ArrayList<String>();
		// Collects the textid parameter of every chapter_content request the stub backend has
		// seen, in request order.
		for (NovelBackend.Request r : NovelBackend.requests("chapter_content")) {
			ids.add(r.param("textid"));
		}
		return ids;
	}

	@Test
	public void anInterruptedDownloadGoesOnAfterTheLastStoredChapter() throws Exception {
		ReadingTests.reset();
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		// Stores the book's catalogue locally first, since the task works from the stored
		// catalogue.
		Util.write("1004", HttpImpl.ShubenmuluAll(act, "1004"));
		Dao<DownBookRecord, String> dao = ((XSDBHelper) DBHelper.getHelper(XSDBHelper.class))
				.getDao(DownBookRecord.class);
		// an earlier run stopped after the second of four chapters
		DownBookRecord rec = new DownBookRecord();
		rec.setArticleid("1004");
		rec.setLast_chapterid("100402");
		rec.setRemain_size(2);
		dao.createOrUpdate(rec);

		// offline nothing can be stored, and the record must not move past what is stored
		ReadingTests.online(false);
		download(act);
		// The DAO's object cache would otherwise return the record instance written above rather
		// than what the task saved.
		dao.clearObjectCache();
		rec = dao.queryForId("1004");
		assertEquals("100402", rec.getLast_chapterid());
		assertEquals(2, rec.getRemain_size());
		assertEquals(0, rec.getIsfinished());

		ReadingTests.online(true);
		download(act);
		// Only chapters three and four are requested, in order, so the download resumes right
		// after 100402.
		assertEquals(java.util.Arrays.asList("100403", "100404"), fetched());
		assertTrue(CommonUtils.bookFile(CommonUtils.getBookFile("1004", "100404", "1700003300")).exists());
		// Chapter 100401 was never stored and is not fetched now, which confirms the task does not
		// go back before the recorded chapter.
		assertNull(Util.read("1004", "100401"));
		dao.clearObjectCache();
		rec = dao.queryForId("1004");
		assertEquals(1, rec.getIsfinished());
		assertEquals(0, rec.getRemain_size());
	}
}
