/*
 * Starts MainActivity against the stub servers and follows its start-up. The server's splash image
 * is shown over the screen, and once the clock runs on, a notice follows: a web page for a
 * signed-in reader, or a plain message when nobody is signed in. The notice helper advances the
 * main looper's clock instead of waiting in real time. Dialogs are matched to the hub under test
 * by unwrapping their contexts.
 */
package com.xs.cn.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.dorvalio.readnovel.task.AdvertisementTask;
import com.xs.webad.R;

import stubs.NovelBackend;

/** The hub's start: the server's splash image over the screen for a while, then the server's notice. */
@RunWith(RobolectricTestRunner.class)
public class StartNoticeSplashTest {

	private MainActivity hub;

	@Before
	public void setUp() throws Exception {
		UcTestSupport.setUp();
		// a hub of an earlier test may have opened its notice page: the page dialog is one at a time
		Field f = AdvertisementTask.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Lets the clock run (the notice comes 5 s after the start, then 2 s later) until the notice shows. */
	private Dialog notice(boolean page) throws InterruptedException {
		// Each pass advances the looper clock by 200 ms, so the 7 s before the notice take about
		// 35 passes; the 15 s real-time limit only bounds the loop.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// For a page notice, the dialog must belong to this hub and contain a WebView;
				// otherwise any shown message dialog that is not a progress dialog matches.
				if (ofHub(d.getContext()) && page ? webView(d.getWindow().getDecorView()) != null : d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
					return d;
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(20);
		}
		throw new AssertionError("no notice");
	}

	private boolean ofHub(Context c) {
		// Wrappers are peeled until the hub or a non-wrapper is reached; the identity comparison
		// keeps a hub from another test from matching.
		while (c != hub && c instanceof ContextWrapper) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		return c == hub;
	}

	/**
	 * Depth-first search of the view tree; returns the first WebView found, or null.
	 */
	private static WebView webView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = webView(((ViewGroup) v).getChildAt(i));
			if (w != null) {
				return w;
			}
		}
		return null;
	}

	@Test
	public void splashFromTheServerThenTheUsersNoticePage() throws Exception {
		UcTestSupport.signIn(UcTestSupport.READER);
		hub = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ImageView splash = (ImageView) hub.findViewById(R.id.main_splash);
		UcTestSupport.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The drawable becomes a BitmapDrawable only once the server's image is loaded.
				return splash.getDrawable() instanceof BitmapDrawable;
			}
		});
		NovelBackend.Request r = NovelBackend.requests("splash").get(0);
		// The splash request's ct, srcid and pt parameters are joined to check all three at once.
		assertEquals("android/10001/1", r.str("ct") + "/" + r.str("srcid") + "/" + r.str("pt"));

		Dialog d = notice(true);
		// By the time the notice shows, the splash is gone.
		assertEquals(View.GONE, splash.getVisibility());
		WebView page = webView(d.getWindow().getDecorView());
		assertEquals("http://opendata.bookservice.example/web/user.php?a=notice_page&id=2", shadowOf(page).getLastLoadedUrl());
		// The page is loaded with the "xs" JavaScript interface attached; the dialog is cancelled
		// so that it does not carry into the next test.
		assertNotNull(shadowOf(page).getJavascriptInterface("xs"));
		d.cancel();
	}

	@Test
	public void withoutAUserTheNoticeForEverybodyShowsAsText() throws Exception {
		hub = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog d = (AlertDialog) notice(false);
		// The notice text is read from the dialog's standard message view.
		assertEquals("书城新上架一批好书，快去看看吧！", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
	}
}
