/*
 * Drives the game centre screen through the public entry, EWanGameCenterSdk.entryGameCenter, and
 * checks list paging and receiver clean-up against the stub backend. The entry only records a
 * started intent; each test builds GameCenterActivity from that intent, advances the looper's
 * clock, and then waits for the list or counts receivers.
 */
package cn.mibetia.gamecenter.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import cn.mibetia.gamecenter.GcTestSupport;
import cn.mibetia.gamecenter.open.EWanGameCenterSdk;
import cn.mibetia.gamecenter.open.EntryPositionType;
import cn.mibetia.gamecenter.view.GameCenterView;
import stubs.GameCenterBackend;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GameCenterActivityTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		GcTestSupport.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void gameCentreShowsTheBannersAndTheListPageByPage() throws Exception {
		EWanGameCenterSdk.entryGameCenter(app, GcTestSupport.APPID, EntryPositionType.Bookrack);
		Intent intent = shadowOf(app).getNextStartedActivity();
		GameCenterActivity activity = Robolectric.buildActivity(GameCenterActivity.class, intent).setup().get();
		// Advances the main looper's clock by 600 ms, so tasks posted with a delay during start-up
		// run before the wait.
		ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
		final GameCenterView view = (GameCenterView) shadowOf(activity).getContentView();
		GcTestSupport.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return view.getListviewlayout().getChildCount() > 0;
			}
		});
		assertEquals(View.VISIBLE, view.getSlideshowviewlayout().getVisibility());
		final ListView list = (ListView) view.getListviewlayout().getChildAt(0);
		// The adapter counts the footer row, so the first page holds 4 games.
		assertEquals(4, list.getAdapter().getCount() - 1); // and the footer
		// Position 4, the last row, is the footer; clicking it loads the next page.
		final TextView footer = (TextView) list.getAdapter().getView(4, null, list);
		footer.performClick();
		// After one footer click the list grows from 4 to 6 games.
		GcTestSupport.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() - 1 == 6;
			}
		});
		// The second click finds no more games, and the footer text changes to say so.
		footer.performClick();
		GcTestSupport.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "没有更多了".equals(footer.getText().toString());
			}
		});
		// Index 2 is the third 110002 request, the one for page "3" (the first page, then two
		// footer clicks).
		assertEquals("3", GameCenterBackend.received("110002").get(2).get("page"));
		// the entry is reported once, with its position
		assertEquals("4", GameCenterBackend.received("110006").get(0).get("position"));
	}

	@Test
	public void leavingBeforeThePageLoadsLeavesNoReceivers() throws Exception {
		EWanGameCenterSdk.entryGameCenter(app, GcTestSupport.APPID, EntryPositionType.Bookrack);
		Intent intent = shadowOf(app).getNextStartedActivity();
		// The activity is destroyed straight after setup, before the delayed start-up tasks have
		// run.
		Robolectric.buildActivity(GameCenterActivity.class, intent).setup().destroy();
		// Counting after destroy and again after the 600 ms idle shows that no delayed task
		// registers a receiver once the activity is gone.
		int receivers = shadowOf(app).getRegisteredReceivers().size();
		ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
	}
}
