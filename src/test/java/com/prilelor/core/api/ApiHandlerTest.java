package com.prilelor.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.prilelor.core.models.StandardEvent;
import com.prilelor.core.models.UploadTask;
import com.prilelor.core.utility.Global;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.Map;

import stubs.StubServers;
import stubs.TrackingBackend;

@RunWith(RobolectricTestRunner.class)
public class ApiHandlerTest {
	private Activity activity;
	private Context context;

	@BeforeClass
	public static void servers() throws Exception {
		StubServers.start();
	}

	@Before
	public void setUp() {
		TrackingBackend.clear();
		Global.isUploading = false;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		context = activity.getApplicationContext();
	}

	private void setNetwork(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(!online ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	private void waitFor(int posts, int rowsLeft) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end && (TrackingBackend.received().size() < posts
				|| UploadTask.GetPendingExecuteTask(context).size() != rowsLeft || Global.isUploading)) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	@Test
	public void eventQueuedOfflineIsPostedAndDeletedOnceOnline() throws Exception {
		setNetwork(false);
		ApiHandler.onCreate(activity, "ch7");
		List<UploadTask> queued = UploadTask.GetPendingExecuteTask(context);
		assertEquals(1, queued.size());
		assertEquals(Global.INFOTABLENAME_STANDARDEVENT, queued.get(0).getTaskName());

		setNetwork(true);
		ApiHandler.saveUserInfo(context, "u42", "");
		ApiHandler.onCreate(activity, "ch7");
		waitFor(2, 0);

		List<Map<String, String>> got = TrackingBackend.received();
		assertEquals(2, got.size());
		assertEquals(0, UploadTask.GetPendingExecuteTask(context).size());
		for (Map<String, String> m : got) {
			assertEquals("onCreate", m.get("event_tag"));
			assertEquals(Activity.class.getName(), m.get("event_content"));
			assertEquals("ch7", m.get("-2"));
			assertEquals(context.getPackageName(), m.get("0"));
			assertEquals("u42", m.get("49"));
		}
	}

	@Test
	public void failedPostKeepsTheRowAndRealtimeObeysItsFlag() throws Exception {
		setNetwork(true);
		StandardEvent.saveStandardEvent(context, "onStop", "x");
		String url = Global.uploadServerUrl;
		Global.uploadServerUrl = url.replace("/sdk/upload", "/sdk/none");
		try {
			UploadTask.execBatTaskUpload(context);
			waitFor(0, 1);
		} finally {
			Global.uploadServerUrl = url;
		}
		assertEquals(1, UploadTask.GetPendingExecuteTask(context).size());

		context.getSharedPreferences("prilelor_config", Context.MODE_PRIVATE).edit()
				.putString("1-5", "0").commit();
		UploadTask.execRealtimeTaskUpload(context, StandardEvent.newTask("onCreate", "y"));
		assertTrue(!Global.isUploading);
		UploadTask.execBatTaskUpload(context);
		waitFor(1, 0);
		assertEquals(1, TrackingBackend.received().size());
		assertEquals("onStop", TrackingBackend.received().get(0).get("event_tag"));
	}
}
