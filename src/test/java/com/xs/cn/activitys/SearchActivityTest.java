/*
 * Exercises the search screen against the stub servers. It covers live suggestions while typing,
 * paged results loaded on scrolling to the end, opening a book, saved history, empty results,
 * offline behaviour, retry of a failed page, and a page dropped when it comes back late.
 * Background work is driven by idling the main looper and by waiting for the backend to record a
 * number of requests. Tests that stop the servers restart them in a finally block so that later
 * tests find them up.
 */
package com.xs.cn.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.dorvalio.readnovel.beans.NewBook;
import com.xs.webad.R;

import stubs.NovelBackend;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		NovelBackend.reset();
		// The static flag outlives one activity, so it is cleared to start every test as a fresh
		// entry.
		SearchActivity.isBackFromNovel = false;
	}

	/**
	 * Polls until the backend has recorded at least the given number of requests for the action,
	 * or 10 s pass, and does not fail on timeout. The extra 100 ms sleep and idle let the response
	 * that follows a recorded request reach the UI.
	 */
	private static void idleUntil(int requests, String action) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (NovelBackend.requests(action).size() < requests && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The suggestion/history list the search box shows over the screen, or null. */
	private static ListView popup(SearchActivity act) {
		ViewGroup main = (ViewGroup) act.findViewById(R.id.mainlayout);
		for (int i = 0; i < main.getChildCount(); i++) {
			if (main.getChildAt(i) instanceof ListView) {
				return (ListView) main.getChildAt(i);
			}
		}
		return null;
	}

	private static ListView results(SearchActivity act) {
		return (ListView) act.findViewById(R.id.search_listView);
	}

	private static void scrollToEnd(ListView list) throws Exception {
		// Selecting the last row and laying the list out 100000 px tall makes that row visible.
		// The private scroll listener is then called by reflection with SCROLL_STATE_IDLE, as at
		// the end of a real scroll.
		list.setSelection(list.getCount() - 1);
		list.layout(0, 0, 480, 100000);
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		((AbsListView.OnScrollListener) f.get(list)).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static ListView searched(SearchActivity act) throws Exception {
		// Runs one search for a fixed word and waits for its first page; used by tests that start
		// from an existing result list.
		shadowOf(act).setCurrentFocus(act.findViewById(R.id.search_et));
		((EditText) act.findViewById(R.id.search_et)).setText("江湖");
		shadowOf(Looper.getMainLooper()).idle();
		act.findViewById(R.id.search_im).performClick();
		idleUntil(1, "search");
		return results(act);
	}

	@Test
	public void suggestThenSearchPageByPageAndOpenABook() throws Exception {
		SearchActivity act = Robolectric.buildActivity(SearchActivity.class).setup().get();
		EditText box = (EditText) act.findViewById(R.id.search_et);
		Button go = (Button) act.findViewById(R.id.search_im);
		// With the box empty the button reads cancel; typing turns it into search.
		assertEquals("取消", go.getText().toString());

		shadowOf(act).setCurrentFocus(box);
		box.setText("江湖");
		idleUntil(1, "think_search");
		assertEquals("搜索", go.getText().toString());
		// The suggestion word is read back decoded as GBK, the encoding the request carries it in.
		assertEquals("江湖", NovelBackend.requests("think_search").get(0).param("word", "GBK"));
		assertEquals(10, popup(act).getCount());

		go.performClick();
		idleUntil(1, "search");
		assertEquals("(搜索到11部作品)", ((TextView) act.findViewById(R.id.search_tv)).getText().toString());
		ListView list = results(act);
		// The footer row is subtracted so that only book rows count: 10 of the 11 found arrive on
		// the first page.
		assertEquals(10, list.getAdapter().getCount() - list.getFooterViewsCount());

		scrollToEnd(list);
		idleUntil(2, "search");
		// The second request asks for page 2 and adds the eleventh book.
		assertEquals("2", NovelBackend.requests("search").get(1).param("page"));
		assertEquals(11, list.getAdapter().getCount() - list.getFooterViewsCount());
		// the last page was short: no more loads
		scrollToEnd(list);
		// A fixed wait then an idle: a third request, had one been sent, would be recorded by now.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, NovelBackend.requests("search").size());

		// Row 10 is the eleventh book. Its click opens Novel_sbxxy with a bundle holding the book
		// id, source 1 and the keyword.
		shadowOf(list).performItemClick(10);
		Intent started = shadowOf(act).getNextStartedActivity();
		assertEquals(Novel_sbxxy.class.getName(), started.getComponent().getClassName());
		Bundle book = started.getBundleExtra("newbook");
		NewBook last = (NewBook) list.getAdapter().getItem(10);
		assertEquals(last.getArticleid(), book.getString("Articleid"));
		assertEquals("1", book.getString("source"));
		assertEquals("江湖", book.getString("keyWord"));

		// the search is kept as history, shown by the next search screen while its box is empty
		SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("江湖", popup(again).getAdapter().getItem(0));
	}

	@Test
	public void noMatchSaysSoAndOfflineShowsNothing() throws Exception {
		SearchActivity act = Robolectric.buildActivity(SearchActivity.class).setup().get();
		shadowOf(act).setCurrentFocus(act.findViewById(R.id.search_et));
		((EditText) act.findViewById(R.id.search_et)).setText("不存在的书");
		idleUntil(1, "think_search");
		// No suggestions means no popup list is added at all.
		assertEquals(null, popup(act));
		act.findViewById(R.id.search_im).performClick();
		idleUntil(1, "search");
		assertTrue(((TextView) act.findViewById(R.id.search_tv)).getText().toString().contains("没有搜索到符合条件的小说"));
		// With no match, the list still holds more than one row.
		assertTrue(results(act).getAdapter().getCount() > 1);

		StubServers.stop();
		try {
			// With the servers stopped, the search fails and the result area stays GONE.
			SearchActivity off = Robolectric.buildActivity(SearchActivity.class).setup().get();
			shadowOf(off).setCurrentFocus(off.findViewById(R.id.search_et));
			((EditText) off.findViewById(R.id.search_et)).setText("江湖");
			off.findViewById(R.id.search_im).performClick();
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.GONE, off.findViewById(R.id.menu_search_ly_lv).getVisibility());
		} finally {
			StubServers.start();
		}
	}

	@Test
	public void aFailedPageIsAskedAgainOnTheNextScroll() throws Exception {
		ListView list = searched(Robolectric.buildActivity(SearchActivity.class).setup().get());
		StubServers.stop();
		try {
			// This page-2 request fails while the servers are down and reaches no backend, so it
			// is not recorded.
			scrollToEnd(list);
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			StubServers.start();
		}
		scrollToEnd(list);
		idleUntil(2, "search");
		// The retry is the second recorded search and again asks for page 2, so the failed page
		// was not counted as loaded.
		assertEquals("2", NovelBackend.requests("search").get(1).param("page"));
		assertEquals(11, list.getAdapter().getCount() - list.getFooterViewsCount());
	}

	@Test
	public void aPageAnsweredAfterTheScreenCameBackIsDropped() throws Exception {
		ActivityController<SearchActivity> c = Robolectric.buildActivity(SearchActivity.class).setup();
		ListView list = searched(c.get());
		scrollToEnd(list);
		// Waits up to 500 × 20 ms for page 2 to be recorded, then a little longer, before stopping
		// the servers.
		for (int i = 0; i < 500 && NovelBackend.requests("search").size() < 2; i++) {
			Thread.sleep(20);
		}
		Thread.sleep(200);
		StubServers.stop();
		try {
			// The screen is paused and resumed while page 2 is answered; afterwards the list still
			// holds only the first page's 10 rows.
			c.pause().resume();
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			StubServers.start();
		}
		assertEquals(10, list.getAdapter().getCount() - list.getFooterViewsCount());
	}
}
