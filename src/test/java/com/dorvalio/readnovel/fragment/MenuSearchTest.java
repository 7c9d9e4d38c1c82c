/*
 * Opens MainActivity on the search tab and checks its web landing page. It checks the URL built
 * from the channel and app type strings, the "xs" JavaScript bridge, the search box that starts
 * SearchActivity, and the retry layout after a load error.
 */
package com.dorvalio.readnovel.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.dorvalio.readnovel.beans.WebView;
import com.dorvalio.readnovel.common.JavaScript;
import com.dorvalio.readnovel.view.PullRefreshWebView;
import com.xs.cn.activitys.MainActivity;
import com.xs.cn.activitys.SearchActivity;
import com.xs.webad.R;

@RunWith(RobolectricTestRunner.class)
public class MenuSearchTest {

	@Test
	public void landingPageLoadsSearchBoxOpensSearchAndRetryReloads() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("id", R.id.main_booksearch);
		MainActivity act = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Idling the main looper lets the tab load its page before the URL is read.
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = ((PullRefreshWebView) act.findViewById(R.id.webview)).getRefreshableView();
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://opendata.bookstore.example/web/store.php?a=search_index&ct=android&v="));
		// Only the fixed parts up to imei= are checked; the version after v= and the imei value
		// are not.
		assertTrue(url, url.contains("&srcid=" + act.getString(R.string.channel) + "&pt=" + act.getString(R.string.apptype) + "&imei="));
		assertTrue(shadowOf(web).getJavascriptInterface("xs") instanceof JavaScript);

		act.findViewById(R.id.search_et).performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR", url);
		assertEquals(View.VISIBLE, act.findViewById(R.id.search_network_unvaliable).getVisibility());
		// Loading about:blank first means the URL checked below can only come from retry reloading
		// the landing page.
		web.loadUrl("about:blank");
		act.findViewById(R.id.search_retry).performClick();
		assertEquals(View.GONE, act.findViewById(R.id.search_network_unvaliable).getVisibility());
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
	}
}
