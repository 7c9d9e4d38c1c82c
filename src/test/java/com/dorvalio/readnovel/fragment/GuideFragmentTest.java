/*
 * Tests the newbie guide that covers the shelf when MainActivity starts with no user and the guide
 * not yet marked seen. Skipping the guide shelves three starter books. Going through the genre
 * page instead shelves three books from at most three picked genres. guideShown treats the guide
 * as gone once guide_layout is out of the view tree, and rows then come from the shelf through
 * ShelfTests.
 */
package com.dorvalio.readnovel.fragment;

import static com.dorvalio.readnovel.fragment.ShelfTests.rows;
import static com.dorvalio.readnovel.fragment.ShelfTests.shelf;
import static com.dorvalio.readnovel.fragment.ShelfTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvalio.readnovel.beans.BFBook;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.db.DBAdapter;
import com.dorvalio.readnovel.db.orm.dao.impl.VersionShowDao;
import com.dorvalio.readnovel.db.orm.dao.impl.VersionShowDao.VersionShowEnum;
import com.dorvalio.readnovel.task.FindUserTask;
import com.xs.cn.activitys.MainActivity;
import com.xs.cn.activitys.ReadbookDown;
import com.xs.webad.R;

import stubs.NovelBackend;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class GuideFragmentTest {
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		UserHelper.getInstance().setUser(null);
		// Each test builds its own activity here, so the guide is already showing when the test
		// body starts.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private boolean guideShown() {
		// The guide counts as gone only when guide_layout is no longer found in the hierarchy.
		return main.findViewById(R.id.guide_layout) != null;
	}

	private void waitForGuideGone() throws Exception {
		waitFor("guide removed", new Callable<Boolean>() {
			public Boolean call() {
				return !guideShown();
			}
		});
	}

	@Test
	public void skipShelvesTheStarterBooksOnceTheyOpenFromTheirRowAndJoinTheGuestAccount() throws Exception {
		assertTrue(guideShown());
		assertTrue(VersionShowDao.getInstance().needShow(VersionShowEnum.newbie_guide));
		// Skip is clicked only after the shelf has its DBAdapter, so the starter books have
		// somewhere to go.
		waitFor("shelf loaded", new Callable<Boolean>() {
			public Boolean call() {
				return shelf().getDbAdapter() != null;
			}
		});

		main.findViewById(R.id.tv_skip).performClick();
		waitForGuideGone();

		assertEquals(new HashSet<String>(Arrays.asList("都市小说样书一|本地书籍|还未阅读|",
				"玄幻奇幻样书一|本地书籍|还未阅读|", "古代言情样书一|本地书籍|还未阅读|")),
				new HashSet<String>(rows()));
		// Leaving the guide clears full screen and enables the sliding menu.
		assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertTrue(main.getSlidingMenu().isSlidingEnabled());
		assertFalse(VersionShowDao.getInstance().needShow(VersionShowEnum.newbie_guide));

		// a starter book opens from its own row; the guest's account comes after, with an empty
		// server shelf, and the next start brings the guest's books (one of them online) to it
		StubServers.start();
		// The stub servers start only after the guide has finished; reset clears their request
		// log.
		NovelBackend.reset();
		ListView list = (ListView) shelf().getView().findViewById(R.id.bookshelf_list);
		list.performItemClick(list, 1, 1);
		Intent read = shadowOf(main).getNextStartedActivity();
		assertEquals(ReadbookDown.class.getName(), read.getComponent().getClassName());
		// The started ReadbookDown receives the article id of the book in the clicked row.
		assertEquals(shelf().getList().get(1).getArticleid(), read.getStringExtra("aid"));
		Robolectric.buildActivity(ReadbookDown.class, read).setup();
		BFBook online = new BFBook();
		online.setArticleid("1106");
		online.setTitle("江湖旧梦");
		DBAdapter db = new DBAdapter(main);
		db.insertBook(online);
		db.insertGx("1106", "-1", 0);
		// FindUserTask creates the guest account, and the wait ends once UserHelper has a user.
		new FindUserTask(main).execute();
		waitFor("guest account", new Callable<Boolean>() {
			public Boolean call() {
				return UserHelper.getInstance().getUser() != null;
			}
		});

		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(again.findViewById(R.id.guide_layout));
		waitFor("shelf synced", new Callable<Boolean>() {
			public Boolean call() {
				// The second start merges the guest's shelf into the new user's: four rows, each
				// title appearing once.
				return rows().size() == 4;
			}
		});
		for (String title : new String[] { "都市小说样书一", "玄幻奇幻样书一", "古代言情样书一", "江湖旧梦" }) {
			assertEquals(title, 1, count(rows(), title));
		}
		assertEquals("我的书架(4)", ((TextView) again.findViewById(R.id.bookshelf_title)).getText().toString());
		// Only the online book 1106 reaches the server shelf; the starter books stay local.
		assertEquals(Collections.singleton("1106"), NovelBackend.shelf(UserHelper.getInstance().getUser().getUid()));
	}

	/** On the genre page, taps the cells, then "start"; returns the shelf's rows. */
	private List<String> pickAndStart(int... cells) throws Exception {
		((ViewPager) main.findViewById(R.id.guide)).setCurrentItem(3);
		// After the guide pager jumps to page 3, waits until the genre cells exist and the shelf
		// has its DBAdapter.
		waitFor("genre page", new Callable<Boolean>() {
			public Boolean call() {
				return main.findViewById(R.id.content5_right) != null && shelf().getDbAdapter() != null;
			}
		});
		for (int id : cells) {
			main.findViewById(id).performClick();
			// The condition is already true, so this waitFor ends on its first check and serves
			// only to space the taps apart.
			waitFor("click", new Callable<Boolean>() {
				public Boolean call() {
					return true;
				}
			});
		}
		main.findViewById(R.id.guide_experience).performClick();
		waitForGuideGone();
		return rows();
	}

	private static int count(List<String> rows, String prefix) {
		int n = 0;
		for (String row : rows) {
			// Matches by prefix, since each row continues with author and status after the title.
			n += row.startsWith(prefix) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void aFourthGenreIsRefusedAndStartTakesOneBookFromEachOfThree() throws Exception {
		List<String> rows = pickAndStart(R.id.content1_left, R.id.content3_left, R.id.content5_right,
				R.id.content2_left);
		// The fourth tap, content2_left, is refused with this toast, leaving three genres.
		assertEquals("您最多只能选择三个分类", ShadowToast.getTextOfLatestToast());
		assertEquals(3, rows.size());
		for (String genre : new String[] { "宗统豪门", "玄幻奇幻", "灵异推理" }) {
			assertEquals(genre, 1, count(rows, genre + "样书"));
		}
	}

	@Test
	public void twoGenresGiveTwoBooksOfOneAndOneOfTheOther() throws Exception {
		List<String> rows = pickAndStart(R.id.content2_right, R.id.content4_left);
		assertEquals(3, rows.size());
		// Three books over two genres split two and one. Comparing the set of counts lets the test
		// pass whichever genre gets two.
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 2)),
				new HashSet<Integer>(Arrays.asList(count(rows, "古代言情样书"), count(rows, "武侠仙侠样书"))));
	}
}
