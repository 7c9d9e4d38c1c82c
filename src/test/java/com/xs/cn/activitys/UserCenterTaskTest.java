/*
 * Opens the user centre's task page for a signed-in reader. It checks that the loaded URL carries
 * the user's uid and token and that the "xs" JavaScript interface is attached. It confirms the
 * server page lists the data file's tasks, then drives a load error to see the offline layout.
 */
package com.xs.cn.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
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

@RunWith(RobolectricTestRunner.class)
public class UserCenterTaskTest {

	@Before
	public void setUp() throws Exception {
		UcTestSupport.setUp();
	}

	@Test
	public void loadsTheUsersTaskPageAndShowsTheErrorLayoutOnAFailedLoad() throws Exception {
		User u = UcTestSupport.signIn(UcTestSupport.READER);
		UserCenterTask act = Robolectric.buildActivity(UserCenterTask.class).setup().get();
		WebView wv = (WebView) act.findViewById(R.id.task_webview);
		final ShadowWebView sw = shadowOf(wv);
		UcTestSupport.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The WebView loads asynchronously, so the test waits until a URL has been
				// recorded.
				return sw.getLastLoadedUrl() != null;
			}
		});
		String url = sw.getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://opendata.novels.example/web/user.php?a=user_task_index&userid="
				+ u.getUid() + "&token=" + u.getToken() + "&v="));
		assertNotNull(sw.getJavascriptInterface("xs"));
		// the page the server gives this user lists the tasks of the data file
		assertTrue(HttpHelper.get(url, null).contains("阅读任意一本书30分钟"));

		// Error code -2 is WebViewClient.ERROR_HOST_LOOKUP. Calling the client's error callback
		// directly must make the network-error view visible.
		sw.getWebViewClient().onReceivedError(wv, -2, "down", url);
		assertEquals(View.VISIBLE, act.findViewById(R.id.pc_network_unvaliable).getVisibility());
	}
}
