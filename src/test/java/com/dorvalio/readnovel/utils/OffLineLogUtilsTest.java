/*
 * Tests the offline action log. Records are appended to a file named after the current yyyyMMdd
 * day. A timer job sends every earlier day's file to the backend and deletes it, while today's
 * file keeps growing. Setup writes yesterday's file with two records. timerRun calls the private
 * sendUserActionRecord that the timer uses, and waitUntil polls until the sent file is gone.
 */
package com.dorvalio.readnovel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dorvalio.readnovel.common.Constants;
import com.readnovel.base.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import stubs.NovelBackend;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class OffLineLogUtilsTest {
	private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
	/**
	 * Exactly 24 hours back, so across a daylight-saving change this may name the wrong day.
	 */
	private final String yesterday = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 86400000L));
	private File old;
	private File current;

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		NovelBackend.reset();
		old = new File(Constants.READNOVEL_OFFLINE_LOG, yesterday + ".txt");
		current = new File(Constants.READNOVEL_OFFLINE_LOG, today + ".txt");
		old.delete();
		current.delete();
		// Yesterday's file holds two "time,action|" records, which must reach the backend
		// unchanged.
		FileUtils.write(old.getPath(), false, "1700000000,3|1700000001,11|");
	}

	@After
	public void tearDown() {
		old.delete();
		current.delete();
	}

	/** What the app's timer runs every two hours (BookApp starts it). */
	private static void timerRun() throws Exception {
		// Reflection is needed because the timer's method is private.
		Method m = OffLineLogUtils.class.getDeclaredMethod("sendUserActionRecord");
		m.setAccessible(true);
		m.invoke(null);
	}

	/**
	 * The check runs before each looper idle, and done is a one-element array so the anonymous
	 * Runnable can set it; on timeout it simply returns and the caller's assertions report the
	 * failure.
	 */
	private static void waitUntil(long ms, boolean[] done, Runnable check) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			check.run();
			if (done[0]) {
				return;
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	@Test
	public void earlierDaysAreSentAndDeletedTodayIsKept() throws Exception {
		assertTrue(OffLineLogUtils.isInit);
		// The write happens in the background, so the test waits until today's file has content.
		OffLineLogUtils.writeUserActionRecord(",13|");
		final boolean[] done = {false};
		waitUntil(5000, done, new Runnable() {
			public void run() {
				done[0] = current.length() > 0;
			}
		});
		timerRun();
		done[0] = false;
		waitUntil(10000, done, new Runnable() {
			public void run() {
				done[0] = !old.exists();
			}
		});

		List<String[]> got = NovelBackend.actionRecords();
		assertEquals(1, got.size());
		// Each received record holds the day at index 1 and the file's content at index 2.
		assertEquals(yesterday, got.get(0)[1]);
		assertEquals("1700000000,3|1700000001,11|", got.get(0)[2]);
		assertTrue(!old.exists());
		assertTrue(current.exists());
		// The stored record is a numeric time prefix followed by the action written, for example
		// "1700000500,13|".
		assertTrue(new String(java.nio.file.Files.readAllBytes(current.toPath()), "UTF-8").matches("\\d+,13\\|"));
	}

	@Test
	public void offlineNothingIsSent() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		timerRun();
		// There is no event to wait for, so a fixed one-second pause gives any send time to
		// happen.
		Thread.sleep(1000);
		assertEquals(0, NovelBackend.actionRecords().size());
		// Offline, yesterday's file is kept so it can be sent later.
		assertTrue(old.exists());
	}
}
