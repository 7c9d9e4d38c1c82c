/*
 * Drives the game manager screen under Robolectric against the stub backend. Helpers fake
 * installed packages, APKs already in the SDK's download folder and pending tasks; each test then
 * builds GameManagerActivity and reads its rows through the decor view. A row is a text view
 * reading "name\nstate" whose buttons are siblings in the same parent, and row, button and
 * waitForRow all rely on that layout. Downloads and installer sessions finish off the test's flow,
 * so tests poll with GcTestSupport.waitUntil instead of asserting at once.
 */
package cn.mibetia.gamecenter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import cn.mibetia.gamecenter.GcTestSupport;
import cn.mibetia.gamecenter.api.ApkDownloadObserver;
import cn.mibetia.gamecenter.api2.DownloadTaskManager;
import cn.mibetia.gamecenter.api2.DownloadUtil;
import cn.mibetia.gamecenter.api2.FilePaths;
import cn.mibetia.gamecenter.api2.UpdateManager;
import cn.mibetia.gamecenter.api2.UpdateNotifier;
import cn.mibetia.gamecenter.config.GameCenterSdk;
import cn.mibetia.gamecenter.download.DownloadManager;
import cn.mibetia.gamecenter.model.DownloadTask;
import cn.mibetia.gamecenter.open.EntryPositionType;
import stubs.GameCenterBackend;

/** The downloads and updates screen, and the install tracking of BaseActivity behind it. */
@RunWith(RobolectricTestRunner.class)
public class GameManagerActivityTest {

	private Application app;
	/**
	 * One entry per session handed to the package installer, recorded by
	 * GcTestSupport.recordInstalls; tests compare its size to count sessions.
	 */
	private List<Boolean> installs;

	@Before
	public void setUp() throws Exception {
		GcTestSupport.setUp();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		GameCenterSdk.init(app, GcTestSupport.APPID, EntryPositionType.Common);
		installs = GcTestSupport.recordInstalls(app);
	}

	/**
	 * Registers the package in the shadow package manager with the given version name; sourceDir
	 * points at the backend's APK for the same package, so a real file lies behind the installed
	 * app.
	 */
	private void install(String pkg, String version) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = version;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.sourceDir = GameCenterBackend.apkFile(pkg).getPath();
		shadowOf(app.getPackageManager()).installPackage(pi);
	}

	/** The game's APK lies downloaded in the SDK's folder (found when the task list is first read). */
	private void downloaded(String pkg) throws Exception {
		// The name comes from DownloadManager.getFileNameFromUrl applied to the package's backend
		// URL, so the copy carries the name the SDK derives for that URL; mkdirs is needed because
		// the folder may not exist yet.
		File file = new File(FilePaths.getApkDirPath(app),
				DownloadManager.getFileNameFromUrl(GameCenterBackend.apkUrl(pkg)));
		file.getParentFile().mkdirs();
		Files.copy(GameCenterBackend.apkFile(pkg).toPath(), file.toPath());
	}

	private DownloadTask pending(String pkg, String name) {
		// Only added to the DownloadTaskManager; the test expects the screen to list it as 等待下载
		// until its 继续 button is clicked.
		DownloadTask task = new DownloadTask(app, true);
		task.setDownloadUrl(GameCenterBackend.apkUrl(pkg));
		task.setName(name);
		DownloadTaskManager.getInstance(app).addTask(app, task, true);
		return task;
	}

	/** The text of the row whose text starts with the name ("" when no such row). */
	private static String row(View root, String name) {
		// findViewsWithText matches any view whose text contains the name, ignoring case, so
		// buttons and other rows can be among the hits; only a non-button whose text starts with
		// the name counts, and the first such match wins.
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			String text = ((TextView) v).getText().toString();
			if (!(v instanceof Button) && text.startsWith(name)) {
				return text;
			}
		}
		return "";
	}

	/** The button of the row whose text starts with the name. */
	private static Button button(View root, String name, String label) {
		// Same search as row; the matching text view's parent is taken as the row and searched for
		// a button whose label equals the given one exactly, so 继续 and 暂停 on one row are told
		// apart.
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (!(v instanceof Button) && ((TextView) v).getText().toString().startsWith(name)) {
				ViewGroup row = (ViewGroup) v.getParent();
				for (int i = 0; i < row.getChildCount(); i++) {
					View child = row.getChildAt(i);
					if (child instanceof Button && label.equals(((Button) child).getText().toString())) {
						return (Button) child;
					}
				}
			}
		}
		// Fails the test with the label and row name, rather than handing null to a later
		// performClick.
		throw new AssertionError("no button " + label + " for " + name);
	}

	private static void waitForRow(final View root, final String name, final String state) throws Exception {
		GcTestSupport.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The state is matched as a prefix after the line break, so "下载中 40%" matches
				// progress text; a missing row gives "" and never matches.
				return row(root, name).startsWith(name + "\n" + state);
			}
		});
	}

	private void waitForInstaller(final int sessions) throws Exception {
		GcTestSupport.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// An exact count, so the first installer session is told from the second.
				return installs.size() == sessions;
			}
		});
	}

	@Test
	public void downloadsShowTheirStatesAndArePausedResumedInstalledAndRemoved() throws Exception {
		// Two APKs already lie in the folder but only garden is installed, so kingdom should read
		// 已下载 and garden 已安装 with a disabled button.
		downloaded("com.example.gc.kingdom");
		downloaded("com.example.gc.garden");
		install("com.example.gc.garden", "1.0");
		DownloadTask task = pending("com.example.gc.starsea", "星海远征");
		View root = Robolectric.buildActivity(GameManagerActivity.class).setup().get().getWindow().getDecorView();
		assertEquals("com.example.gc.kingdom\n已下载", row(root, "com.example.gc.kingdom"));
		assertEquals("com.example.gc.garden\n已安装", row(root, "com.example.gc.garden"));
		assertFalse(button(root, "com.example.gc.garden", "已安装").isEnabled());
		assertEquals("星海远征\n等待下载", row(root, "星海远征"));

		// 49948 bytes: 20000 arrive, then the server holds the rest
		GameCenterBackend.holdNextDownloadAfter(20000);
		button(root, "星海远征", "继续").performClick();
		// 20000 of 49948 bytes is about 40.04%, shown as 40%; the row stays there because the
		// backend holds the remaining bytes.
		waitForRow(root, "星海远征", "下载中 40%");
		button(root, "星海远征", "暂停").performClick();
		// The held transfer is released only after the pause, so the row must settle on 已暂停 rather
		// than 已下载.
		GameCenterBackend.releaseDownload();
		waitForRow(root, "星海远征", "已暂停");
		button(root, "星海远征", "继续").performClick();
		waitForRow(root, "星海远征", "已下载");
		List<String> requests = GameCenterBackend.apkRequests();
		// The last APK request has a nonzero start in its Range, so continuing resumes from the
		// saved bytes instead of starting over from byte 0.
		assertTrue(requests.get(requests.size() - 1).matches("GET com.example.gc.starsea-1.3.apk bytes=[1-9][0-9]*-"));
		waitForInstaller(1); // a finished download goes to the installer by itself
		// kingdom was found on disk, not downloaded here, so its installer session only starts
		// from the 安装 button and makes the second one.
		button(root, "com.example.gc.kingdom", "安装").performClick();
		waitForInstaller(2);

		button(root, "星海远征", "删除").performClick();
		// Deleting removes the row, the task's APK file and the task, leaving only the two tasks
		// for the APKs found on disk.
		assertEquals("", row(root, "星海远征"));
		assertFalse(new File(task.getApkPath()).exists());
		assertEquals(2, DownloadTaskManager.getInstance(app).getAllTasks().size());
	}

	@Test
	public void updatesFoundByTheCheckAreListedAndDownloaded() throws Exception {
		install("com.example.gc.sword", "3.0");
		// The update check runs in the background; the screen is built only once UpdateManager
		// holds an update, so the list includes it.
		UpdateNotifier.show(app);
		GcTestSupport.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !UpdateManager.getInstance(app).getUpdates(app).isEmpty();
			}
		});
		View root = Robolectric.buildActivity(GameManagerActivity.class).setup().get().getWindow().getDecorView();
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, "更新", View.FIND_VIEWS_WITH_TEXT);
		// The first view whose text contains 更新 is cast to Button; the test relies on it being the
		// row's update button.
		Button button = (Button) found.get(0);
		// the row: the game, the installed and the new version
		ViewGroup row = (ViewGroup) button.getParent();
		found.clear();
		for (String text : new String[] { "com.example.gc.sword", "3.0", "3.2" }) {
			// Hits from the three searches accumulate in found, and the row is expected to give
			// exactly 3: the package, the installed 3.0 and the offered 3.2.
			row.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		}
		assertEquals(3, found.size());

		// The wait searches the whole list, the row's parent, for a single 已下载 text.
		final View list = (View) row.getParent();
		button.performClick();
		GcTestSupport.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ArrayList<View> done = new ArrayList<View>();
				list.findViewsWithText(done, "已下载", View.FIND_VIEWS_WITH_TEXT);
				return done.size() == 1;
			}
		});
		// bytes=0- shows the update was fetched from the start of the new APK.
		assertTrue(GameCenterBackend.apkRequests().contains("GET com.example.gc.sword-3.2.apk bytes=0-"));
	}

	@Test
	public void installedPackageMovesItsDownloadToInstalledAndSendsCode57() throws Exception {
		DownloadTask task = pending("com.example.gc.racing", "极速狂飙");
		View root = Robolectric.buildActivity(GameManagerActivity.class).setup().get().getWindow().getDecorView();
		// The download is started directly rather than through the row's button.
		DownloadUtil.enqueueDownloadWithContext(app, task);
		waitForRow(root, "极速狂飙", "已下载");
		waitForInstaller(1);
		final List<Integer> codes = new ArrayList<Integer>();
		// Registered only after the download and the first installer session, so codes holds just
		// what the package-added broadcast brings.
		ApkDownloadObserver observer = new ApkDownloadObserver(app, new ApkDownloadObserver.DownloadListener() {
			@Override
			public void onDownloadEvent(int code, DownloadTask obj) {
				codes.add(code);
			}
		});
		install("com.example.gc.racing", "1.1");
		// The package is registered first, so whatever handles the broadcast finds it installed in
		// version 1.1.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.gc.racing")));
		waitForRow(root, "极速狂飙", "已安装");
		observer.unregister(app);
		// Exactly one event, code 57, reaches the observer, and the task's state ends at 3.
		assertEquals("[57]", codes.toString());
		assertEquals(3, task.getState());
	}
}
