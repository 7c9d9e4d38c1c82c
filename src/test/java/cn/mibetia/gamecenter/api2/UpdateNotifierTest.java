/*
 * Runs the installed-game update check end to end: UpdateNotifier.show starts the check, the
 * UpdateCheckObserver from setUp counts finished checks, and the tests then read the backend's
 * recorded request, UpdateManager's update list and the posted notification. The found update is
 * then fetched through DownloadManager.startUpdate while an ApkUpdateObserver waits for code 50
 * for that package. Each observer must be unregistered: setUp's in tearDown, the test's own before
 * its assertions.
 */
package cn.mibetia.gamecenter.api2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import cn.mibetia.gamecenter.GcTestSupport;
import cn.mibetia.gamecenter.api.ApkUpdateObserver;
import cn.mibetia.gamecenter.api.UpdateCheckObserver;
import cn.mibetia.gamecenter.config.GameCenterSdk;
import cn.mibetia.gamecenter.download.DownloadManager;
import cn.mibetia.gamecenter.model.UpdateItem;
import cn.mibetia.gamecenter.open.EntryPositionType;
import stubs.GameCenterBackend;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UpdateNotifierTest {

	private Context ctx;
	private UpdateCheckObserver observer;
	/**
	 * Raised by the observer per finished check; waitForCheck ends once it is above 0.
	 */
	private final AtomicInteger checks = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		GcTestSupport.setUp();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ctx = RuntimeEnvironment.getApplication();
		GameCenterSdk.init(ctx, GcTestSupport.APPID, EntryPositionType.Common);
		observer = new UpdateCheckObserver(ctx, new UpdateCheckObserver.FinishedListener() {
			@Override
			public void onUpdateChecked() {
				checks.incrementAndGet();
			}
		});
	}

	@After
	public void tearDown() {
		observer.unregister(ctx);
	}

	/**
	 * The source path is passed in, so a non-partner app can point at a missing file while a
	 * partner game points at the catalogue APK.
	 */
	private void install(String pkg, String version, String sourceDir) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.versionName = version;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		pi.applicationInfo.sourceDir = sourceDir;
		shadowOf(ctx.getPackageManager()).installPackage(pi);
	}

	private void waitForCheck() throws Exception {
		GcTestSupport.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return checks.get() > 0;
			}
		});
	}

	@Test
	public void installedPartnerGameWithAnOlderVersionIsFoundNotifiedAndDownloaded() throws Exception {
		// com.example.notes is not in the catalogue and its APK path does not exist; it must be
		// left out of the check's request.
		install("com.example.notes", "1.0", "/nonexistent/notes.apk");
		// the catalogue's APK carries the packet id cw102 that the check sends
		install("com.example.gc.kingdom", "1.5", GameCenterBackend.apkFile("com.example.gc.kingdom").getPath());
		UpdateNotifier.show(ctx);
		waitForCheck();

		Map<String, String> sent = GameCenterBackend.received("110005").get(0);
		// Each field lists one entry per checked game followed by a comma, so a single game gives
		// "com.example.gc.kingdom," with a trailing comma.
		assertEquals("com.example.gc.kingdom,", sent.get("packagename"));
		assertEquals("1.5,", sent.get("gameversion"));
		assertEquals("cw102,", sent.get("packetid"));
		List<UpdateItem> updates = UpdateManager.getInstance(ctx).getUpdates(ctx);
		assertEquals(1, updates.size());
		final UpdateItem item = updates.get(0);
		// The installed 1.5 is offered 2.0, and exactly one notification is posted.
		assertEquals("2.0", item.getGameversion());
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());

		// the update downloads into the update folder
		final AtomicInteger done = new AtomicInteger();
		ApkUpdateObserver updates2 = new ApkUpdateObserver(ctx, new ApkUpdateObserver.UpdateListener() {
			@Override
			public void onUpdateEvent(int code, String packageName) {
				// Other codes and packages are ignored, so the wait ends only on code 50 for this
				// update's package.
				if (code == 50 && item.getPackagename().equals(packageName)) {
					done.incrementAndGet();
				}
			}
		});
		DownloadManager.getInstance().startUpdate(item, ctx);
		GcTestSupport.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done.get() > 0;
			}
		});
		updates2.unregister(ctx);
		assertEquals(2, item.getState());
		// The file has the catalogue APK's length, the item's state is 2, and the path lies under
		// FilePaths.getTempDirPath.
		assertEquals(GameCenterBackend.apkFile(item.getPackagename()).length(), new File(item.getApkPath()).length());
		assertTrue(item.getApkPath().startsWith(FilePaths.getTempDirPath(ctx)));
	}

	@Test
	public void noPartnerGameInstalledFinishesWithoutARequest() throws Exception {
		install("com.example.notes", "1.0", "/nonexistent/notes.apk");
		UpdateNotifier.show(ctx);
		waitForCheck();
		// With only a non-partner app installed, the check still finishes and calls the observer,
		// but sends no 110005 request and leaves the list empty.
		assertTrue(GameCenterBackend.received("110005").isEmpty());
		assertTrue(UpdateManager.getInstance(ctx).getUpdates(ctx).isEmpty());
	}
}
