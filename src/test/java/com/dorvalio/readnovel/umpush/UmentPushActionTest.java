/*
 * Checks where each custom push message sends the user. push() hands the JSON to
 * UmengPush.dealWithCustomMessage and returns the next activity the application started, or null
 * if it started none. Types 1 to 5 open MainActivity on one tab each, type 6 opens a book's detail
 * screen and type 7 opens a web page in ReadingActivity. Other types, or a message with no type,
 * open nothing.
 */
package com.dorvalio.readnovel.umpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.dorvalio.readnovel.utils.CommonUtils;
import com.readnovel.base.push.UmengPush;
import com.xs.cn.activitys.MainActivity;
import com.xs.cn.activitys.Novel_sbxxy;
import com.xs.cn.activitys.ReadingActivity;
import com.xs.webad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class UmentPushActionTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The push as the app receives it, through UmengPush (registered by BookApp). */
	private Intent push(String json) throws Exception {
		UmengPush.getInstance().dealWithCustomMessage(app, json);
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void eachTypeOpensItsTarget() throws Exception {
		// Indexed by type minus one: type 1 maps to the bookshelf tab and type 5 to the user
		// centre.
		int[] tabs = {R.id.main_bookshelf, R.id.main_bookcity, R.id.main_paihang, R.id.main_booksearch,
				R.id.main_usercenter};
		for (int type = 1; type <= 5; type++) {
			Intent i = push("{\"type\":" + type + "}");
			assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(tabs[type - 1], i.getIntExtra("id", 0));
			// The activity is started from the application context, so the new-task flag must be
			// set.
			assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		Intent book = push("{\"type\":6,\"bookid\":1001}");
		assertEquals(Novel_sbxxy.class.getName(), book.getComponent().getClassName());
		// The book id arrives as a JSON number and is passed on as the string "1001".
		assertEquals("1001", book.getBundleExtra("newbook").getString("Articleid"));

		Intent page = push("{\"type\":7,\"url\":\"http://opendata.example/web/act.php?a=x\",\"title\":\"活动\",\"sorce\":\"push7\"}");
		assertEquals(ReadingActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("活动", page.getStringExtra("title"));
		assertEquals("push7", page.getStringExtra("sorce"));
		ReadingActivity reading = Robolectric.buildActivity(ReadingActivity.class, page).setup().get();
		WebView web = (WebView) reading.findViewById(R.id.reading_webview);
		// ReadingActivity appends the common public arguments to the pushed URL before loading it.
		assertEquals("http://opendata.example/web/act.php?a=x" + CommonUtils.getPublicArgs(app),
				shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void unknownTypeOpensNothing() throws Exception {
		ShadowApplication shadow = shadowOf(app);
		// Clears activities queued by earlier pushes, so a null result really means this push
		// started nothing.
		shadow.clearNextStartedActivities();
		assertNull(push("{\"type\":8,\"bookid\":1001}"));
		assertNull(push("{\"title\":\"no type\"}"));
	}
}
