/*
 * Tests the tracking SDK that records activity screen events and posts them to the tracking stub.
 * While offline, events are queued as UploadTask rows. execRealtimeTaskUpload posts one event at
 * once, execBatTaskUpload posts all queued rows, and a row is deleted only after a successful
 * post. Global.isUploading marks a post in progress. waitFor polls until the backend has enough
 * posts, the queue has the expected size and no upload is running.
 */
package com.prilelor.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.prilelor.core.models.StandardEvent;
import com.prilelor.core.models.UploadTask;
import com.prilelor.core.utility.Global;
import com.xs.cn.activitys.BfMLActivity;
import com.xs.cn.activitys.Readbook;
import com.xs.cn.activitys.ReadingActivity;
import com.xs.webad.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.StubServers;
import stubs.TrackingBackend;

@RunWith(RobolectricTestRunner.class)
public class ApiHandlerTest {
	private Context context;

	@BeforeClass
	public static void servers() throws Exception {
		// The stub servers are started once for the whole class; setUp only clears what the
		// tracking stub has received.
		StubServers.start();
	}

	@Before
	public void setUp() {
		TrackingBackend.clear();
		// Reset so a flag left set by an earlier test cannot make uploads look busy.
		Global.isUploading = false;
		context = RuntimeEnvironment.getApplication();
	}

	private void setNetwork(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Online means a connected Wi-Fi network; offline means no active network at all.
		shadowOf(cm).setActiveNetworkInfo(!online ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
	}

	/**
	 * Waits until at least posts events have been received, exactly rowsLeft rows are pending and
	 * no upload is running, or ten seconds pass; it asserts nothing itself.
	 */
	private void waitFor(int posts, int rowsLeft) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end && (TrackingBackend.received().size() < posts
				|| UploadTask.GetPendingExecuteTask(context).size() != rowsLeft || Global.isUploading)) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	@Test
	public void screenEventsQueuedOfflineArePostedAndDeletedOnceOnline() throws Exception {
		Intent page = new Intent(context, ReadingActivity.class).putExtra("url", "http://opendata.example/web/p.php?a=1")
				.putExtra("title", "t");
		setNetwork(false);
		ActivityController<ReadingActivity> first = Robolectric.buildActivity(ReadingActivity.class, page).setup();
		first.pause().stop();
		List<UploadTask> queued = UploadTask.GetPendingExecuteTask(context);
		// Creating and stopping the screen offline queues two rows, one for onCreate and one for
		// onStop.
		assertEquals(2, queued.size());
		assertEquals(Global.INFOTABLENAME_STANDARDEVENT, queued.get(0).getTaskName());

		setNetwork(true);
		// Sets the user id that every later post carries in field "49".
		ApiHandler.saveUserInfo(context, "u42", "");
		Robolectric.buildActivity(ReadingActivity.class, page).setup();
		// The second screen's onCreate goes online and sends both queued rows, giving three posts
		// and an empty queue.
		waitFor(3, 0);

		List<Map<String, String>> got = TrackingBackend.received();
		assertEquals(3, got.size());
		assertEquals(0, UploadTask.GetPendingExecuteTask(context).size());
		Set<String> tags = new HashSet<String>();
		for (Map<String, String> m : got) {
			tags.add(m.get("event_tag"));
			assertEquals(ReadingActivity.class.getName(), m.get("event_content"));
			// Every post carries the channel string in field "-2" and the package name in field
			// "0".
			assertEquals(context.getString(R.string.channel), m.get("-2"));
			assertEquals(context.getPackageName(), m.get("0"));
			assertEquals("u42", m.get("49"));
		}
		assertEquals(new HashSet<String>(Arrays.asList("onCreate", "onStop")), tags);
	}

	@Test
	public void theReaderAndItsCatalogueAreReportedToo() throws Exception {
		setNetwork(true);
		ActivityController<Readbook> reader = Robolectric.buildActivity(Readbook.class,
				new Intent(context, Readbook.class).putExtra("aid", "1101")).setup();
		// The catalogue button starts BfMLActivity, which is built from the intent the reader
		// started.
		reader.get().findViewById(R.id.readbook_mulu).performClick();
		Robolectric.buildActivity(BfMLActivity.class, shadowOf(reader.get()).getNextStartedActivity())
				.setup().pause().stop();
		reader.pause().stop();
		// Both onCreate events are posted at once, while the two onStop events stay queued as
		// rows.
		waitFor(2, 2);
		UploadTask.execBatTaskUpload(context); // the stops are queued for the next batch
		waitFor(4, 0);

		Set<String> got = new HashSet<String>();
		for (Map<String, String> m : TrackingBackend.received()) {
			got.add(m.get("event_tag") + " " + m.get("event_content"));
		}
		assertEquals(new HashSet<String>(Arrays.asList("onCreate " + Readbook.class.getName(),
				"onStop " + Readbook.class.getName(), "onCreate " + BfMLActivity.class.getName(),
				"onStop " + BfMLActivity.class.getName())), got);
	}

	@Test
	public void failedPostKeepsTheRowAndRealtimeObeysItsFlag() throws Exception {
		setNetwork(true);
		StandardEvent.saveStandardEvent(context, "onStop", "x");
		String url = Global.uploadServerUrl;
		// Points uploads at a path the stub does not serve, so the post fails; the URL is restored
		// in finally.
		Global.uploadServerUrl = url.replace("/sdk/upload", "/sdk/none");
		try {
			UploadTask.execBatTaskUpload(context);
			waitFor(0, 1);
		} finally {
			Global.uploadServerUrl = url;
		}
		// The failed batch keeps its row.
		assertEquals(1, UploadTask.GetPendingExecuteTask(context).size());

		context.getSharedPreferences("prilelor_config", Context.MODE_PRIVATE).edit()
				.putString("1-5", "0").commit();
		UploadTask.execRealtimeTaskUpload(context, StandardEvent.newTask("onCreate", "y"));
		assertTrue(!Global.isUploading);
		UploadTask.execBatTaskUpload(context);
		waitFor(1, 0);
		// Only the onStop row is posted; the realtime onCreate event was neither sent nor queued.
		assertEquals(1, TrackingBackend.received().size());
		assertEquals("onStop", TrackingBackend.received().get(0).get("event_tag"));
	}

	@Test
	public void aFailedRealtimePostIsQueuedForTheBatch() throws Exception {
		setNetwork(true);
		String url = Global.uploadServerUrl;
		Global.uploadServerUrl = url.replace("/sdk/upload", "/sdk/none");
		try {
			UploadTask.execRealtimeTaskUpload(context, StandardEvent.newTask("onCreate", "z"));
			// The failed realtime post leaves one queued row, which the next batch sends.
			waitFor(0, 1);
		} finally {
			Global.uploadServerUrl = url;
		}
		UploadTask.execBatTaskUpload(context);
		waitFor(1, 0);
		assertEquals(1, TrackingBackend.received().size());
		assertEquals("z", TrackingBackend.received().get(0).get("event_content"));
	}
}
