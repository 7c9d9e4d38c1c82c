/*
 * Tests of the catalogue screen BfMLActivity against NovelBackend, using the reset and waiting
 * helpers of ReadingTests. Each test opens the screen with an "aid" extra and waits for the list
 * to fill. It then checks the rows, the Readbook intent a tap starts, the catalogue stored on
 * disk, the downloaded chapter files and the DownBookRecord row. Book 1001 lists three rows and
 * 1999 fails to load. Book 1004 has four chapters, of which 100403 is VIP.
 */
package com.xs.cn.activitys;

import static com.xs.cn.activitys.ReadingTests.waitForCount;
import static com.xs.cn.activitys.ReadingTests.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.dorvalio.readnovel.beans.Shubenmulu;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.db.orm.dao.XSDBHelper;
import com.dorvalio.readnovel.db.orm.model.DownBookRecord;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.dorvalio.readnovel.utils.Util;
import com.j256.ormlite.dao.Dao;
import com.readnovel.base.db.orm.DBHelper;
import com.xs.cn.http.HttpImpl;
import com.xs.webad.R;

import stubs.NovelBackend;

@RunWith(RobolectricTestRunner.class)
public class BfMLActivityTest {

	@Before
	public void setUp() throws Exception {
		ReadingTests.reset();
	}

	private static BfMLActivity open(String aid) {
		return Robolectric.buildActivity(BfMLActivity.class, new Intent().putExtra("aid", aid)).setup().get();
	}

	@Test
	public void listsTheCatalogueAndATapReadsThatChapter() throws Exception {
		BfMLActivity ml = open("1001");
		// The progress dialog is the latest dialog right after setup, and must be dismissed once
		// the list has three rows.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading instanceof ProgressDialog);
		ListView list = (ListView) ml.findViewById(R.id.bfml_list);
		waitForCount(list, 3);
		assertFalse(loading.isShowing());
		// Row 1 is a free chapter, so its VIP marker is hidden; row 2 is VIP.
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.bfml_item_vip).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.bfml_item_vip).getVisibility());

		// Tapping row 1 opens chapter 100102 of book 1001 in Readbook and finishes the catalogue
		// screen.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent it = shadowOf(ml).getNextStartedActivity();
		assertEquals(Readbook.class.getName(), it.getComponent().getClassName());
		assertEquals("1001", it.getStringExtra("aid"));
		assertEquals("100102", it.getStringExtra("textid"));
		assertTrue(ml.isFinishing());

		ml = open("1999");
		ReadingTests.waitForText((TextView) ml.findViewById(R.id.bfml_empty), "目录加载失败");
	}

	@Test
	public void newChaptersOnTheServerJoinTheStoredCatalogue() throws Exception {
		// The full catalogue is fetched directly, then entries 2 and 3 are removed, so a
		// two-chapter copy is stored for 1004. The screen must find the two missing chapters on
		// the server, show all four and save the four-chapter catalogue.
		Shubenmulu mulu = HttpImpl.ShubenmuluAll(RuntimeEnvironment.getApplication(), "1004");
		mulu.getMulist().subList(2, 4).clear();
		Util.write("1004", mulu);
		BfMLActivity ml = open("1004");
		waitForToast("更新了2章");
		waitForCount((ListView) ml.findViewById(R.id.bfml_list), 4);
		assertEquals(4, Util.read("1004").getMulist().size());
	}

	@Test
	public void downloadStoresEveryFreeChapterAndShelvesTheBookOnTheServer() throws Exception {
		// Account 200001 is logged in with its server token, so that the download can add the book
		// to that account's shelf.
		User user = new User();
		user.setUid("200001");
		user.setToken(NovelBackend.account("200001").token);
		UserHelper.getInstance().setUser(user);
		BfMLActivity ml = open("1004");
		waitForCount((ListView) ml.findViewById(R.id.bfml_list), 4);
		ml.findViewById(R.id.bfml_down).performClick();
		waitForToast("全本下载完成");

		// Each pair gives a chapter id and the second value that getBookFile takes, together with
		// the aid, to locate that chapter's file.
		String[][] chapters = { { "100401", "1700003000" }, { "100402", "1700003100" },
				{ "100403", "1700003200" }, { "100404", "1700003300" } };
		for (String[] ch : chapters) {
			// the VIP chapter (not bought) is the one left out
			assertEquals(ch[0], !"100403".equals(ch[0]),
					CommonUtils.bookFile(CommonUtils.getBookFile("1004", ch[0], ch[1])).exists());
		}
		// The download record is keyed by aid. A finished flag of 1 and a remaining size of 0 mean
		// the whole download ran.
		Dao<DownBookRecord, String> dao = ((XSDBHelper) DBHelper.getHelper(XSDBHelper.class))
				.getDao(DownBookRecord.class);
		DownBookRecord rec = dao.queryForId("1004");
		assertEquals(1, rec.getIsfinished());
		assertEquals(0, rec.getRemain_size());
		assertTrue(NovelBackend.shelf("200001").contains("1004"));
	}
}
