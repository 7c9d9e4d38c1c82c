/*
 * Drives MainActivity, opened on the book city tab, against stub servers. The tab list is fetched
 * from NovelBackend through the index_bar request, and each tab becomes a PullRefreshWebView in
 * vPager. A retry layout shows when the network is absent or a page fails to load. openStore waits
 * for either outcome, and page then finds a tab's web view by the URL it loaded rather than by
 * child order.
 */
package com.dorvalio.readnovel.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dorvalio.readnovel.beans.WebView;
import com.dorvalio.readnovel.common.JavaScript;
import com.dorvalio.readnovel.common.LocalStore;
import com.dorvalio.readnovel.view.PullRefreshWebView;
import com.xs.cn.activitys.MainActivity;
import com.xs.cn.activitys.Novel_sbxxy;
import com.xs.cn.activitys.SearchActivity;
import com.xs.webad.R;

import stubs.NovelBackend;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class BookCityFragmentTest {

	@Before
	public void setUp() throws Exception {
		// Each test starts with fresh stub servers and a reset request log, so counts such as
		// index_bar start at zero.
		StubServers.start();
		NovelBackend.reset();
	}

	private MainActivity openStore() throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("id", R.id.main_bookcity);
		MainActivity act = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// The tab list arrives off the main thread. The loop idles the main looper every 20 ms for
		// up to 10 seconds until the tabs or the offline layout are visible. It returns either
		// way, so a timeout surfaces as a failed assertion.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end && act.findViewById(R.id.tv_tab_one).getVisibility() != View.VISIBLE
				&& act.findViewById(R.id.citybook_network_unvaliable).getVisibility() != View.VISIBLE) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return act;
	}

	/** The store page's web view of tab i. */
	private static WebView page(MainActivity act, int i) {
		ViewPager pager = (ViewPager) act.findViewById(R.id.vPager);
		for (int c = 0; c < pager.getChildCount(); c++) {
			PullRefreshWebView p = (PullRefreshWebView) pager.getChildAt(c);
			String url = shadowOf(p.getRefreshableView()).getLastLoadedUrl();
			// Index 0 matches jingxuan, 1 matches fenlei and 2 matches paihang. Children with no
			// loaded URL are passed over, so null means the tab's page is not loaded.
			if (url != null && url.endsWith(new String[] { "jingxuan", "fenlei", "paihang" }[i])) {
				return p.getRefreshableView();
			}
		}
		return null;
	}

	@Test
	public void tabsComeFromTheServerAndEachLoadsItsPage() throws Exception {
		MainActivity act = openStore();
		assertEquals("精选", ((TextView) act.findViewById(R.id.tv_tab_one)).getText().toString());
		assertEquals("排行", ((TextView) act.findViewById(R.id.tv_tab_three)).getText().toString());
		// The stub serves three tabs, so the fourth tab view stays hidden.
		assertEquals(View.GONE, act.findViewById(R.id.tv_tab_four).getVisibility());
		assertNotNull(LocalStore.getValidBookCityTitle(act));
		WebView first = page(act, 0);
		// a book on the page opens the book page
		((JavaScript) shadowOf(first).getJavascriptInterface("xs")).openBook("1002");
		// Calling openBook through the "xs" bridge starts Novel_sbxxy with the id under Articleid
		// in the newbook bundle.
		Intent book = shadowOf(act).getNextStartedActivity();
		assertEquals(Novel_sbxxy.class.getName(), book.getComponent().getClassName());
		assertEquals("1002", book.getBundleExtra("newbook").getString("Articleid"));

		act.findViewById(R.id.tv_tab_three).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ((ViewPager) act.findViewById(R.id.vPager)).getCurrentItem());
		assertEquals("http://opendata.example/web/store.php?a=tab_page&tab=paihang",
				shadowOf(page(act, 2)).getLastLoadedUrl());

		act.findViewById(R.id.iv_tab_search).performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		// to the search tab and back: the store is set up once, its pages stay
		act.findViewById(R.id.main_booksearch).performClick();
		act.findViewById(R.id.main_bookcity).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The sleep and second idle give any fetch started by returning to the tab time to reach
		// the backend before the count is checked.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, NovelBackend.requests("index_bar").size());
		assertSame(first, page(act, 0));
	}

	@Test
	public void offlineShowsRetryAndRetryLoadsOncePagesFailAgain() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		// The current network info is kept so it can be restored after the offline start.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity act = openStore();
		assertEquals(View.VISIBLE, act.findViewById(R.id.citybook_network_unvaliable).getVisibility());
		// With no network, the fragment does not ask the backend for tabs at all.
		assertTrue(NovelBackend.requests("index_bar").isEmpty());

		shadowOf(cm).setActiveNetworkInfo(online);
		act.findViewById(R.id.bc_retry).performClick();
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end && act.findViewById(R.id.tv_tab_one).getVisibility() != View.VISIBLE) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(View.GONE, act.findViewById(R.id.citybook_network_unvaliable).getVisibility());
		WebView first = page(act, 0);
		assertNotNull(first);

		// the page fails to load: the retry layout again, and retry loads the page again
		shadowOf(first).getWebViewClient().onReceivedError(first, -2, "net::ERR", shadowOf(first).getLastLoadedUrl());
		assertEquals(View.VISIBLE, act.findViewById(R.id.citybook_network_unvaliable).getVisibility());
		// Loading about:blank first means the URL checked below can only come from retry reloading
		// the tab.
		first.loadUrl("about:blank");
		act.findViewById(R.id.bc_retry).performClick();
		assertEquals(View.GONE, act.findViewById(R.id.citybook_network_unvaliable).getVisibility());
		// Retry hides the layout and reloads the page at once, without the looper being idled.
		assertEquals("http://opendata.example/web/store.php?a=tab_page&tab=jingxuan", shadowOf(first).getLastLoadedUrl());
	}

	@Test
	public void aFourthTabFromTheServerOpensItsPage() throws Exception {
		String u = "\",\"url\":\"http://opendata.example/web/store.php?a=tab_page&tab=";
		// Four tabs are stored in LocalStore, as data[].title/url, before the activity opens, and
		// opening shows all four. The fourth tab's URL ends in tab=more.
		LocalStore.setBookCityTitle(RuntimeEnvironment.getApplication(), "{\"data\":[{\"title\":\"A" + u + "jingxuan\"},{\"title\":\"B"
				+ u + "fenlei\"},{\"title\":\"C" + u + "paihang\"},{\"title\":\"D" + u + "more\"}]}");
		MainActivity act = openStore();
		act.findViewById(R.id.tv_tab_four).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) act.findViewById(R.id.vPager);
		assertEquals(3, pager.getCurrentItem());
		String loaded = "";
		for (int c = 0; c < pager.getChildCount(); c++) {
			// page only knows the three standard tab names, so every child's URL is joined and
			// searched for tab=more. A null URL joins as "null" and does not affect the check.
			loaded += shadowOf(((PullRefreshWebView) pager.getChildAt(c)).getRefreshableView()).getLastLoadedUrl();
		}
		assertTrue(loaded, loaded.contains("tab=more"));
	}
}
