/*
 * Gives the game-centre Robolectric tests a known starting state and a way to wait for
 * asynchronous work. setUp must run before a test touches the SDK: it starts the stub servers,
 * resets the backend's request record, and by reflection nulls the SDK's static singletons and
 * static activity state. waitUntil drives the main looper until a condition holds. Answer and
 * recordInstalls capture callbacks that arrive on that looper so the test can read them
 * afterwards.
 */
package cn.mibetia.gamecenter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import cn.mibetia.gamecenter.activity.ActivityManager;
import cn.mibetia.gamecenter.activity.BaseActivity;
import cn.mibetia.gamecenter.addownload.AdDownloadManager;
import cn.mibetia.gamecenter.api.ResultCallback;
import cn.mibetia.gamecenter.api2.DataCache;
import cn.mibetia.gamecenter.api2.DownloadTaskManager;
import cn.mibetia.gamecenter.api2.UpdateManager;
import cn.mibetia.gamecenter.download.DownloadManager;
import cn.mibetia.gamecenter.response.BaseResponse;
import cn.mibetia.gamecenter.util.PrefsUtil;
import stubs.GameCenterBackend;
import stubs.StubServers;

/** Shared by the game-centre tests: servers, a clean SDK state, waiting for answers. */
public final class GcTestSupport {

	public static final String APPID = "10001";

	private GcTestSupport() {
	}

	/** Starts the servers and drops the SDK's singletons (Robolectric keeps statics between tests). */
	public static void setUp() throws Exception {
		StubServers.start();
		GameCenterBackend.reset();
		for (Class<?> c : new Class<?>[] { DataCache.class, UpdateManager.class, DownloadTaskManager.class,
				DownloadManager.class, PrefsUtil.class, AdDownloadManager.class }) {
			// Each listed class must declare a field named exactly instance, or getDeclaredField
			// throws NoSuchFieldException and setUp fails; set(null, null) works only because the
			// field is static.
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		// the install receiver and the activity list of an earlier test's application
		Field receiver = BaseActivity.class.getDeclaredField("packageReceiver");
		receiver.setAccessible(true);
		receiver.set(null, null);
		// The list is cleared in place rather than replaced, so any reference already held to it
		// stays the same object.
		Field activities = ActivityManager.class.getDeclaredField("activityList");
		activities.setAccessible(true);
		((List<?>) activities.get(null)).clear();
	}

	/** Idles the main looper until the condition holds (10 s at most). */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The deadline is checked only after the condition fails, so a condition that already
		// holds returns at once, even past 10 s.
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling runs the tasks already posted to the main looper; the short sleep then gives
			// background threads time to post their results.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One last idle runs work posted together with the result, such as view updates, before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Records whether each install session the context's package installer finishes succeeded, in order. */
	public static List<Boolean> recordInstalls(Context context) {
		// Synchronized so the test can read the list while the session callback adds to it.
		final List<Boolean> installs = Collections.synchronizedList(new ArrayList<Boolean>());
		context.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
			@Override
			public void onCreated(int sessionId) {
			}

			@Override
			public void onBadgingChanged(int sessionId) {
			}

			@Override
			public void onActiveChanged(int sessionId, boolean active) {
			}

			@Override
			public void onProgressChanged(int sessionId, float progress) {
			}

			@Override
			public void onFinished(int sessionId, boolean success) {
				// Entries follow the order in which onFinished is called on the main-looper
				// handler.
				installs.add(success);
			}
		}, new Handler(Looper.getMainLooper()));
		return installs;
	}

	/** A ResultCallback that records the answer. */
	public static final class Answer implements ResultCallback {
		public volatile BaseResponse response;
		public volatile int errorCode;
		public volatile String message;
		public volatile boolean ok;
		/**
		 * done is set last in both callbacks, so once await sees it the result fields are already
		 * written; volatile makes writes from the callback's thread visible to the waiting test.
		 */
		private volatile boolean done;

		@Override
		public void onSuccess(BaseResponse result) {
			response = result;
			ok = true;
			done = true;
		}

		@Override
		public void onError(int code, String msg) {
			errorCode = code;
			message = msg;
			done = true;
		}

		/**
		 * Uses waitUntil, so a callback that never comes fails the test with "timed out" after
		 * about 10 s; returning this lets a test chain the wait and read the fields.
		 */
		public Answer await() throws Exception {
			waitUntil(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return done;
				}
			});
			return this;
		}
	}
}
