/*
 * Exercises the game centre screen's title-bar badge, its list click and its two error modes,
 * against the stub backend. Every test opens the screen the same way: starter takes the intent
 * that the public entry records, and open builds the activity from it and advances the looper 600
 * ms. Error tests make the next backend request fail with 503 before opening, then check either
 * the closing alert dialog or, with closing turned off through intent extras, the retry panel.
 */
package cn.mibetia.gamecenter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import cn.mibetia.gamecenter.GcTestSupport;
import cn.mibetia.gamecenter.api2.DataCache;
import cn.mibetia.gamecenter.api2.DownloadTaskManager;
import cn.mibetia.gamecenter.model.DownloadTask;
import cn.mibetia.gamecenter.model.GameItem;
import cn.mibetia.gamecenter.open.EWanGameCenterSdk;
import cn.mibetia.gamecenter.open.EntryPositionType;
import cn.mibetia.gamecenter.view.GameCenterLayout;
import cn.mibetia.gamecenter.view.GameCenterView;
import stubs.GameCenterBackend;

/** The game centre's badge, its list item, and its two ways of showing a server error. */
@RunWith(RobolectricTestRunner.class)
public class GameCenterScreenTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		GcTestSupport.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	/** The intent the public entry starts. */
	private Intent starter() {
		// The entry starts nothing in the test; the intent is taken from the application's
		// started-activity record.
		EWanGameCenterSdk.entryGameCenter(app, GcTestSupport.APPID, EntryPositionType.Bookrack);
		return shadowOf(app).getNextStartedActivity();
	}

	private ActivityController<GameCenterActivity> open(Intent intent) {
		ActivityController<GameCenterActivity> controller = Robolectric.buildActivity(GameCenterActivity.class, intent).setup();
		// Lets the delayed start-up tasks run before the caller waits for the list.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		return controller;
	}

	private static void waitForList(final GameCenterView view) throws Exception {
		GcTestSupport.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A child in the list layout means the list has been attached.
				return view.getListviewlayout().getChildCount() > 0;
			}
		});
	}

	private static List<View> find(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found;
	}

	@Test
	public void badgeShowsWhileUpdatesOrDownloadsWaitAndTheDownloadButtonOpensTheManager() throws Exception {
		// an older version of a partner game is installed: the check finds its update
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.example.gc.kingdom";
		pi.versionName = "1.5";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		// The stub backend serves an APK for this package, and its path is used as the installed
		// app's source.
		pi.applicationInfo.sourceDir = GameCenterBackend.apkFile(pi.packageName).getPath();
		// Installing 1.5 in the shadow package manager gives the update check an older installed
		// version to find.
		shadowOf(app.getPackageManager()).installPackage(pi);
		ActivityController<GameCenterActivity> controller = open(starter());
		final GameCenterView view = (GameCenterView) shadowOf(controller.get()).getContentView();
		waitForList(view);
		GcTestSupport.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return view.getWarningImage().getVisibility() == View.VISIBLE;
			}
		});
		// Opening the screen sends exactly one 110005 request.
		assertEquals(1, GameCenterBackend.received("110005").size());
		// the badge is the asset picture, not the empty stand-in for a missing one
		assertTrue(((BitmapDrawable) view.getWarningImage().getDrawable()).getBitmap().getWidth() > 1);
		// The back button shows when IS_SHOW_BACK_BTN_TAG is not given.
		assertEquals(View.VISIBLE, view.getTitleBarView().getLeftButton().getVisibility());

		// Clearing the cached update and then pausing and resuming shows that the badge is
		// re-checked on resume and hides when nothing is waiting.
		DataCache.getInstance().setGameUpdate(app, null);
		controller.pause().resume();
		assertEquals(View.GONE, view.getWarningImage().getVisibility());
		DownloadTask task = new DownloadTask(app, false);
		task.setDownloadUrl(GameCenterBackend.apkUrl("com.example.gc.racing"));
		// A queued download task alone makes the badge show again, with no update cached.
		DownloadTaskManager.getInstance(app).addTask(app, task, false);
		controller.pause().resume();
		assertEquals(View.VISIBLE, view.getWarningImage().getVisibility());

		// The right title-bar button starts GameManagerActivity from this activity.
		view.getTitleBarView().getRightButton().performClick();
		assertEquals(GameManagerActivity.class.getName(),
				shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void listItemOpensTheGamesDetails() throws Exception {
		GameCenterActivity activity = open(starter()).get();
		GameCenterView view = (GameCenterView) shadowOf(activity).getContentView();
		waitForList(view);
		ListView list = (ListView) view.getListviewlayout().getChildAt(0);
		// Position 1 maps to item 1 of the cached game list; the asserts below would fail if the
		// list had a header row.
		list.performItemClick(null, 1, 0);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(GameDetailsActivity.class.getName(), details.getComponent().getClassName());
		GameItem item = DataCache.getInstance().getGameList(app).getItems().get(1);
		assertEquals(item.getGameid(), details.getIntExtra(GameDetailsActivity.GAME_ID, 0));
		assertEquals(item.getImageId(), details.getIntExtra(GameDetailsActivity.IMAGE_ID, 0));
		assertEquals(item.getPacketid(), details.getStringExtra(GameDetailsActivity.PACKET_ID));
	}

	@Test
	public void serverErrorShowsTheMessageWhoseButtonClosesTheCentre() throws Exception {
		// Makes the next backend request answer 503, so the first list load fails.
		GameCenterBackend.failNext(503);
		GameCenterActivity activity = open(starter()).get();
		GcTestSupport.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && "网络有点问题哦~".equals(shadowOf(dialog).getMessage().toString());
			}
		});
		// The error dialog alone does not finish the activity; its confirm button does.
		assertFalse(activity.isFinishing());
		find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "确定").get(0).performClick();
		// Runs whatever the click posted, including the finish.
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void serverErrorWithoutClosingShowsTheRetryPanelThatLoadsAgain() throws Exception {
		Intent intent = starter();
		// With these two extras an error shows the in-layout retry panel instead of the dialog,
		// and the back button is hidden.
		intent.putExtra(GameCenterActivity.IS_CLOSE_ACTIVITY_WHEN_ERROR, false);
		intent.putExtra(GameCenterActivity.IS_SHOW_BACK_BTN_TAG, false);
		GameCenterBackend.failNext(503);
		GameCenterActivity activity = open(intent).get();
		final GameCenterLayout layout = (GameCenterLayout) shadowOf(activity).getContentView();
		GcTestSupport.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return layout.getDialogLayout().getVisibility() == View.VISIBLE;
			}
		});
		GameCenterView view = layout.getGameCenterView();
		// While the error panel shows, the right button (the manager) is disabled.
		assertFalse(view.getTitleBarView().getRightButton().isEnabled());
		assertEquals(View.GONE, view.getTitleBarView().getLeftButton().getVisibility());

		// Retrying loads again; the second request succeeds, so the panel hides and the button is
		// enabled again.
		find(layout, "重试").get(0).performClick();
		waitForList(view);
		assertEquals(View.GONE, layout.getDialogLayout().getVisibility());
		assertTrue(view.getTitleBarView().getRightButton().isEnabled());
		// Two 110001 requests: the failed one and the retry.
		assertEquals(2, GameCenterBackend.received("110001").size());
		assertFalse(activity.isFinishing());
	}
}
