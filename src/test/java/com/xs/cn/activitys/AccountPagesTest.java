/*
 * Tests the account web screens, each of which loads a user page from the stub backend into a
 * WebView with the "xs" JavaScript object attached. setUp signs in the stub's reader account.
 * load() opens a screen, waits until its WebView has loaded a URL and checks the interface. The
 * tests then check the URL's action, user and token, and fetch the page to check its content.
 * Other cases cover the tips page's offline cache mode and outside links, and the subscription
 * page's error view and retry.
 */
package com.xs.cn.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import com.dorvalio.readnovel.beans.User;
import com.readnovel.base.http.HttpHelper;
import com.xs.webad.R;

import stubs.NovelBackend;

/** The account's web pages: each loads its backend page for the user, with the "xs" object. */
@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest {
	private User user;

	@Before
	public void setUp() throws Exception {
		UcTestSupport.setUp();
		// The signed-in user supplies the uid and token expected in every page URL.
		user = UcTestSupport.signIn(UcTestSupport.READER);
	}

	/** Opens the screen and returns the URL its WebView loads. */
	private String load(Class<? extends Activity> screen, int webView) throws Exception {
		Activity act = Robolectric.buildActivity(screen).setup().get();
		final ShadowWebView sw = shadowOf((WebView) act.findViewById(webView));
		// The URL may be loaded after setup returns, so this polls until the WebView has one.
		UcTestSupport.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return sw.getLastLoadedUrl() != null;
			}
		});
		assertNotNull(sw.getJavascriptInterface("xs"));
		return sw.getLastLoadedUrl();
	}

	@Test
	public void messagesPageShowsTheUnreadCountAndReadsThem() throws Exception {
		String url = load(UserCenterNews.class, R.id.news_webview);
		assertTrue(url, url.startsWith("https://opendata.novels.example/web/user.php?a=user_msg&userid=" + user.getUid() + "&token=" + user.getToken()));
		// Fetching the message page shows the unread count, and that request marks the messages
		// read, so the centre's unread count drops to zero.
		assertTrue(HttpHelper.get(url, null).contains("您有150条未读消息"));
		assertEquals(0, NovelBackend.centre(user.getUid()).unread);
	}

	@Test
	public void tipsPageListsTheTipsAndUsesTheCacheOffline() throws Exception {
		String url = load(UserCenterDashang.class, R.id.dashang_webview);
		assertTrue(url, url.startsWith("https://opendata.novels.example/web/user.php?a=user_bonus&uid=" + user.getUid() + "&token=" + user.getToken()));
		assertTrue(HttpHelper.get(url, null).contains("青山听雨 20阅读币"));

		UcTestSupport.offline();
		Activity act = Robolectric.buildActivity(UserCenterDashang.class).setup().get();
		// Offline, the page is set to use its cache before the network.
		assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK,
				((WebView) act.findViewById(R.id.dashang_webview)).getSettings().getCacheMode());
	}

	@Test
	public void tipsPageOpensOutsideLinksInTheBrowser() throws Exception {
		Activity act = Robolectric.buildActivity(UserCenterDashang.class).setup().get();
		WebView wv = (WebView) act.findViewById(R.id.dashang_webview);
		// A link to another host is handled by the client: it returns true and the link opens in
		// the browser through an intent.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://outside.example/"));
		assertEquals("http://outside.example/", shadowOf(act).getNextStartedActivity().getDataString());
		// String.valueOf handles a WebView that has loaded nothing, so the outside URL must never
		// have been loaded in the page.
		assertFalse(String.valueOf(shadowOf(wv).getLastLoadedUrl()).contains("outside"));
	}

	@Test
	public void subscriptionPagesSendTheirActionsAndRetryAfterAnError() throws Exception {
		String pt = "&pt=" + org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.apptype);
		// The three subscription screens share the my_sub_vip_webview layout id and differ only in
		// the action sent.
		Object[][] pages = { { MySubVipActivity.class, "mysub_vip" }, { MySubFenceActivity.class, "my_fence" },
				{ MySubDiscountActivity.class, "my_wap_discount" } };
		for (Object[] p : pages) {
			@SuppressWarnings("unchecked")
			String url = load((Class<? extends Activity>) p[0], R.id.my_sub_vip_webview);
			assertTrue(url, url.startsWith("https://opendata.bookservice.example/web/user.php?a=" + p[1] + "&uid=" + user.getUid() + "&token=" + user.getToken()));
			// The URL must also carry ct=android and pt set to the app type, with pt followed by
			// more arguments.
			assertTrue(url, url.contains("ct=android") && url.contains(pt + "&"));
		}
		assertTrue(HttpHelper.get(load(MySubVipActivity.class, R.id.my_sub_vip_webview), null).contains("包月已开通"));

		Activity act = Robolectric.buildActivity(MySubVipActivity.class).setup().get();
		WebView wv = (WebView) act.findViewById(R.id.my_sub_vip_webview);
		// Error code -2 with a description stands in for a failed load, which shows the
		// network-error view.
		shadowOf(wv).getWebViewClient().onReceivedError(wv, -2, "down", "x");
		View error = act.findViewById(R.id.my_sub_vip_network_unvaliable);
		assertEquals(View.VISIBLE, error.getVisibility());
		// Loads a blank page so the wait below only passes if the retry loads the vip page again.
		wv.loadUrl("about:blank");
		act.findViewById(R.id.vip_retry).performClick();
		// Retry hides the error view, shows the WebView again and reloads the page.
		assertEquals(View.GONE, error.getVisibility());
		assertEquals(View.VISIBLE, wv.getVisibility());
		final ShadowWebView sw = shadowOf(wv);
		UcTestSupport.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return sw.getLastLoadedUrl().contains("a=mysub_vip");
			}
		});
	}
}
