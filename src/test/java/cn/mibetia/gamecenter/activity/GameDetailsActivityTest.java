/*
 * Checks the game details screen: GameDetailsActivity.start records an intent carrying the game
 * id, image id and packet id, and the activity built from it loads the details from the stub
 * backend. The test then clicks the download button and waits for the download to finish, using
 * the backend's request records to check what was reported and which APK was fetched.
 */
package cn.mibetia.gamecenter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import cn.mibetia.gamecenter.GcTestSupport;
import cn.mibetia.gamecenter.config.GameCenterSdk;
import cn.mibetia.gamecenter.open.EntryPositionType;
import stubs.GameCenterBackend;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GameDetailsActivityTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		GcTestSupport.setUp();
		// Makes Environment.getExternalStorageState return MEDIA_MOUNTED for the download this
		// test starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		// LeftList is the entry position whose reported value the 111003 assert checks.
		GameCenterSdk.init(app, GcTestSupport.APPID, EntryPositionType.LeftList);
	}

	private static ArrayList<View> find(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found;
	}

	@Test
	public void detailsShowAndTheButtonDownloadsTheGame() throws Exception {
		// Game 102 with image 1021 and packet id "cw102"; the stub backend's answer for it
		// includes the name and the download count checked below.
		GameDetailsActivity.start(app, 102, 1021, "cw102");
		Intent intent = shadowOf(app).getNextStartedActivity();
		GameDetailsActivity activity = Robolectric.buildActivity(GameDetailsActivity.class, intent).setup().get();
		final View root = activity.getWindow().getDecorView();
		GcTestSupport.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return find(root, "三国霸业").size() > 0;
			}
		});
		assertEquals(1, find(root, "下载:860次").size());
		// The details request reports position "14" for the LeftList entry set in setUp.
		assertEquals("14", GameCenterBackend.received("111003").get(0).get("position"));
		Button found = null;
		// The text search also matches the "下载:860次" label, so only Button instances are kept, and
		// the last one found wins.
		for (View v : find(root, "下载")) {
			if (v instanceof Button) {
				found = (Button) v;
			}
		}
		final Button button = found;
		button.performClick();
		// The button text turns to install once the APK has been fully downloaded.
		GcTestSupport.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "安装".equals(button.getText().toString());
			}
		});
		// The range bytes=0- shows the APK was fetched from its start, not resumed.
		assertTrue(GameCenterBackend.apkRequests().contains("GET com.example.gc.kingdom-2.0.apk bytes=0-"));
	}
}
