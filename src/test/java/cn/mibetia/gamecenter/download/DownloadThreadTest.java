/*
 * Exercises the download thread through DownloadUtil and DownloadTaskManager against the stub
 * backend, which can cut a transfer after a byte count or ignore a Range header. setUp registers
 * an ApkDownloadObserver whose codes other than 49 go into a shared list that waitForCode polls,
 * and records installer sessions. Calling GcTestSupport.setUp again mid-test stands for a fresh
 * start, after which DownloadTaskManager rebuilds its tasks from what saveTasks stored.
 */
package cn.mibetia.gamecenter.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import cn.mibetia.gamecenter.GcTestSupport;
import cn.mibetia.gamecenter.api.ApkDownloadObserver;
import cn.mibetia.gamecenter.api2.DownloadTaskManager;
import cn.mibetia.gamecenter.api2.DownloadUtil;
import cn.mibetia.gamecenter.config.GameCenterSdk;
import cn.mibetia.gamecenter.model.DownloadTask;
import cn.mibetia.gamecenter.open.EntryPositionType;
import stubs.GameCenterBackend;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadThreadTest {

	private Context ctx;
	private ApkDownloadObserver observer;
	private List<Boolean> installs;
	/**
	 * Synchronized because the listener adds to it while waitForCode reads it through waitUntil.
	 */
	private final List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());

	@Before
	public void setUp() throws Exception {
		GcTestSupport.setUp();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ctx = RuntimeEnvironment.getApplication();
		GameCenterSdk.init(ctx, GcTestSupport.APPID, EntryPositionType.Common);
		installs = GcTestSupport.recordInstalls(ctx);
		observer = new ApkDownloadObserver(ctx, new ApkDownloadObserver.DownloadListener() {
			@Override
			public void onDownloadEvent(int code, DownloadTask task) {
				// Code 49 is never recorded, so waits and assertions see only the other codes.
				if (code != 49) {
					codes.add(code);
				}
			}
		});
	}

	@After
	public void tearDown() {
		observer.unregister(ctx);
	}

	private DownloadTask newTask(String pkg, int gameId) {
		DownloadTask task = new DownloadTask(ctx, true);
		task.setDownloadUrl(GameCenterBackend.apkUrl(pkg));
		task.setName(pkg);
		task.setGameId(gameId);
		// The source id is the game id times ten plus one, e.g. 101 gives 1011, the imgid checked
		// later in the report.
		task.setSourceId(gameId * 10 + 1);
		DownloadTaskManager.getInstance(ctx).addTask(ctx, task, true);
		return task;
	}

	private void waitForCode(final int code) throws Exception {
		GcTestSupport.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return codes.contains(code);
			}
		});
	}

	@Test
	public void interruptedDownloadIsSavedRestoredAfterARestartAndResumed() throws Exception {
		String pkg = "com.example.gc.starsea";
		DownloadTask task = newTask(pkg, 101);
		GameCenterBackend.cutNextDownloadAfter(20000);
		DownloadUtil.enqueueDownloadWithContext(ctx, task);
		waitForCode(54);
		assertEquals(1, task.getState());
		// Unfinished bytes live at the save path plus GameCenterSdk.ENCRYPTED_EXT; after the cut
		// at 20000 bytes it holds exactly 20000.
		File partial = new File(task.getSavePath() + GameCenterSdk.ENCRYPTED_EXT);
		assertEquals(20000, partial.length());
		// Saved explicitly before the restart, since restoring reads what saveTasks stored.
		DownloadTaskManager.getInstance(ctx).saveTasks(ctx);

		// a new start: the manager restores the unfinished task from the preferences
		GcTestSupport.setUp();
		List<DownloadTask> restored = DownloadTaskManager.getInstance(ctx).getTasks();
		assertEquals(1, restored.size());
		DownloadTask again = restored.get(0);
		// A new object with the same save path, so the resume must come from the file on disk, not
		// the old task's fields.
		assertNotSame(task, again);
		assertEquals(task.getSavePath(), again.getSavePath());
		DownloadUtil.enqueueDownloadWithContext(ctx, again);
		waitForCode(50);

		List<String> requests = GameCenterBackend.apkRequests();
		String file = pkg + "-1.3.apk";
		// The first request is a HEAD without a range ("-"); the resume then asks for
		// bytes=20000-, the partial file's length.
		assertEquals("HEAD " + file + " -", requests.get(0));
		assertTrue(requests.contains("GET " + file + " bytes=20000-"));
		assertArrayEquals(Files.readAllBytes(GameCenterBackend.apkFile(pkg).toPath()),
				Files.readAllBytes(new File(again.getSavePath()).toPath()));
		// Once complete the data sits at the save path, the partial file is gone and the state is
		// 2.
		assertFalse(partial.exists());
		assertEquals(2, again.getState());
		// reported, and (not installed yet) handed to the package installer
		GcTestSupport.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !GameCenterBackend.received("111004").isEmpty() && !installs.isEmpty();
			}
		});
		// imgid 1011 is the source id newTask set for game 101.
		assertEquals("1011", GameCenterBackend.received("111004").get(0).get("imgid"));
		assertEquals("[true]", installs.toString());
		// finished downloads are not saved as pending tasks
		DownloadTaskManager.getInstance(ctx).saveTasks(ctx);
		GcTestSupport.setUp();
		// With only finished downloads saved, getTasks after a restart gives null, not an empty
		// list, while findApkByUrl still finds the file with status 2.
		assertEquals(null, DownloadTaskManager.getInstance(ctx).getTasks());
		assertEquals(2, DownloadTaskManager.getInstance(ctx).findApkByUrl(ctx, again.getUrl()).getStatus());
	}

	@Test
	public void gameInstalledInTheSameVersionIsNotInstalledAgain() throws Exception {
		// garden is already installed as version 1.0, so the finished download ends with code 57
		// and state 3 and starts no installer session.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.gc.garden";
		installed.versionName = "1.0";
		shadowOf(ctx.getPackageManager()).installPackage(installed);
		DownloadTask task = newTask("com.example.gc.garden", 104);
		DownloadUtil.enqueueDownloadWithContext(ctx, task);
		waitForCode(57);
		assertEquals(3, task.getState());
		assertTrue(installs.isEmpty());
	}

	@Test
	public void enqueuedDownloadIsDownloaded() throws Exception {
		DownloadTask task = newTask("com.example.gc.garden", 104);
		// enqueueDownload, the variant without WithContext, must also reach code 50 and state 2.
		DownloadUtil.enqueueDownload(ctx, task);
		waitForCode(50);
		assertEquals(2, task.getState());
	}

	@Test
	public void downloadStartedTwiceAtOnceIsFetchedOnce() throws Exception {
		DownloadTask task = newTask("com.example.gc.garden", 104);
		DownloadUtil.enqueueDownloadWithContext(ctx, task);
		// The second enqueue follows the first at once, and the backend must still see just one
		// HEAD and one GET.
		DownloadUtil.enqueueDownloadWithContext(ctx, task);
		waitForCode(50);
		assertEquals(2, GameCenterBackend.apkRequests().size()); // one HEAD, one GET
	}

	@Test
	public void resumeAnsweredWithTheWholeFileStartsOver() throws Exception {
		String pkg = "com.example.gc.starsea";
		DownloadTask task = newTask(pkg, 101);
		GameCenterBackend.cutNextDownloadAfter(20000);
		DownloadUtil.enqueueDownloadWithContext(ctx, task);
		waitForCode(54);
		GcTestSupport.setUp(); // a new start
		// The resume is answered with the whole file instead of the range, and the saved file must
		// still equal the APK byte for byte, so the 20000 partial bytes cannot stay in front of
		// it.
		GameCenterBackend.ignoreNextRange();
		DownloadUtil.enqueueDownloadWithContext(ctx, task);
		waitForCode(50);
		assertArrayEquals(Files.readAllBytes(GameCenterBackend.apkFile(pkg).toPath()),
				Files.readAllBytes(new File(task.getSavePath()).toPath()));
	}
}
