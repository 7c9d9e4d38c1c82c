/*
 * Checks the exit dialog: ExitDialogHelper.showExitDialog starts ExitActivity with an intent that
 * carries a title and, once one is cached, an ad item, and the activity calls the given listener
 * only when exit is pressed. The exit ad reaches DataCache asynchronously, so only a later
 * showExitDialog call carries it, and the tests wait for it explicitly. A third test reads the
 * manifest through PackageManager to check the declared activities, the exit screen's theme and
 * the requested permissions.
 */
package cn.mibetia.gamecenter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.mibetia.gamecenter.GcTestSupport;
import cn.mibetia.gamecenter.api2.DataCache;
import cn.mibetia.gamecenter.api2.ExitDialogHelper;
import cn.mibetia.gamecenter.config.GameCenterSdk;
import cn.mibetia.gamecenter.open.EWanAdItem;
import cn.mibetia.gamecenter.open.EntryPositionType;
import cn.mibetia.gamecenter.view.ExitView;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExitActivityTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		GcTestSupport.setUp();
		app = RuntimeEnvironment.getApplication();
		// init comes after GcTestSupport.setUp, so it works on freshly reset singletons.
		GameCenterSdk.init(app, GcTestSupport.APPID, EntryPositionType.Common);
	}

	@Test
	public void exitDialogShowsTheFetchedAdFromTheSecondTimeAndExitCallsTheListener() throws Exception {
		final boolean[] exited = { false };
		View.OnClickListener onExit = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exited[0] = true;
			}
		};
		// With a null title the intent gets the default title, and with nothing cached yet the
		// item extra is null.
		ExitDialogHelper.showExitDialog(app, null, onExit);
		Intent first = shadowOf(app).getNextStartedActivity();
		assertEquals("您确定退出吗？", first.getStringExtra("title"));
		assertNull(first.getSerializableExtra("item"));
		// The first call leaves the exit ad in DataCache; waiting for it here is what lets the
		// second call carry an item.
		GcTestSupport.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return DataCache.getInstance().getExit() != null;
			}
		});

		ExitDialogHelper.showExitDialog(app, "真的要走吗？", onExit);
		Intent second = shadowOf(app).getNextStartedActivity();
		// The item in the second intent is the cached ad, whose game id the stub backend sets to
		// 105.
		assertEquals(105, ((EWanAdItem) second.getSerializableExtra("item")).getGameid());
		// setup drives the activity through create, start and resume, so its views exist before
		// the search.
		ExitActivity activity = Robolectric.buildActivity(ExitActivity.class, second).setup().get();
		View root = activity.getWindow().getDecorView();
		assertEquals(1, find(root, "真的要走吗？").size());
		List<View> exit = find(root, "退出");
		// Clicking exit must both run the listener and finish the activity, as the next two
		// asserts check.
		exit.get(0).performClick();
		assertTrue(exited[0]);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitWithNoCachedAdShowsNoAdAndBackStaysInTheApp() throws Exception {
		final boolean[] exited = { false };
		// An empty title falls back to the default title, the same as null, as the assert on the
		// text view shows.
		ExitDialogHelper.showExitDialog(app, "", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exited[0] = true;
			}
		});
		ExitActivity activity = Robolectric.buildActivity(ExitActivity.class, shadowOf(app).getNextStartedActivity())
				.setup().get();
		// ExitView is the first child of the activity's content view.
		ExitView exitView = (ExitView) ((ViewGroup) shadowOf(activity).getContentView()).getChildAt(0);
		assertEquals("您确定退出吗？", exitView.getTextView().getText().toString());
		// With no cached ad, the ad image is hidden rather than left empty.
		assertEquals(View.GONE, exitView.getAdImage().getVisibility());
		// Pressing back finishes the activity without calling the exit listener.
		find(activity.getWindow().getDecorView(), "返回").get(0).performClick();
		assertTrue(activity.isFinishing());
		assertFalse(exited[0]);
		// the exit ad is fetched for the next time
		GcTestSupport.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return DataCache.getInstance().getExit() != null;
			}
		});
	}

	@Test
	public void manifestDeclaresTheFourScreensATranslucentExitAndThePermissions() throws Exception {
		PackageManager pm = app.getPackageManager();
		for (Class<?> c : new Class<?>[] { GameCenterActivity.class, GameDetailsActivity.class,
				GameManagerActivity.class }) {
			// getActivityInfo throws NameNotFoundException for an undeclared activity, so this
			// fails unless each screen is in the manifest.
			assertEquals(c.getName(), pm.getActivityInfo(new ComponentName(app, c), 0).name);
		}
		// ExitActivity must use the translucent no-title theme.
		assertEquals(android.R.style.Theme_Translucent_NoTitleBar,
				pm.getActivityInfo(new ComponentName(app, ExitActivity.class), 0).theme);
		List<String> permissions = Arrays.asList(
				pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		// containsAll only requires these permissions, so the manifest may request more.
		assertTrue(permissions.containsAll(Arrays.asList(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.REQUEST_INSTALL_PACKAGES, Manifest.permission.QUERY_ALL_PACKAGES)));
	}

	/**
	 * FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring case, so a
	 * longer label also matches.
	 */
	private static List<View> find(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found;
	}
}
