/*
 * Shared helpers for the reading tests: a full reset of servers, backend records, the in-memory
 * and on-card book cache and the network state, a switch for the shadow network, and polling
 * waits. Every wait idles the Robolectric main looper between checks so that results posted by
 * background tasks reach the views. A wait fails the test after 10 seconds.
 */
package com.xs.cn.activitys;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.dorvalio.readnovel.common.Constants;
import com.dorvalio.readnovel.common.HCData;
import com.dorvalio.readnovel.common.UserHelper;

import java.io.File;

import stubs.NovelBackend;
import stubs.StubServers;

/** Shared steps of the reading tests: fresh state, the network switch, and waiting for background work. */
public final class ReadingTests {
	private ReadingTests() {
	}

	public interface Cond {
		boolean ok();
	}

	/**
	 * Servers up and fresh, no user, network on, no book cached in memory or on the card (the
	 * card's folder outlives a test: Constants keeps the first one).
	 */
	public static void reset() throws Exception {
		StubServers.start();
		NovelBackend.reset();
		// Clearing the in-memory book map as well as the folder keeps a book from an earlier test
		// from being served from memory.
		HCData.bookMap.clear();
		delete(new File(Constants.READNOVEL_BOOK));
		UserHelper.getInstance().setUser(null);
		online(true);
	}

	/**
	 * Deletes depth first, so folders are empty before their own removal. listFiles gives null for
	 * a plain or missing file, which ends the recursion. A failed delete is ignored.
	 */
	private static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}

	public static void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connected Wi-Fi info turns the network on; null makes the connectivity manager report no
		// active network.
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	public static void waitFor(String what, Cond c) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idles before checking so that callbacks already posted run first. The check comes
			// before the deadline test, so a condition that becomes true on the last pass still
			// passes.
			shadowOf(Looper.getMainLooper()).idle();
			if (c.ok()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			// The short sleep lets background threads make progress between idles.
			Thread.sleep(20);
		}
	}

	public static void waitForText(final TextView v, final String part) throws InterruptedException {
		waitFor("\"" + part + "\" in " + v, new Cond() {
			public boolean ok() {
				// isShown also requires every parent to be visible, so text set on a hidden view
				// does not count.
				return v.isShown() && v.getText().toString().contains(part);
			}
		});
	}

	public static void waitForCount(final ListView list, final int n) throws InterruptedException {
		waitFor(n + " rows", new Cond() {
			public boolean ok() {
				// Both counts must match: the adapter holds the rows and the list has laid them
				// out as children.
				return list.getAdapter().getCount() == n && list.getChildCount() == n;
			}
		});
	}

	public static void waitForToast(final String text) throws InterruptedException {
		waitFor("toast " + text, new Cond() {
			public boolean ok() {
				// Only the latest toast is compared, so a matching toast that is followed by
				// another one is missed.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** The dialog shown last once it is a message (not a progress) dialog. */
	public static AlertDialog waitForAlert() throws InterruptedException {
		waitFor("a message dialog", new Cond() {
			public boolean ok() {
				Dialog d = ShadowDialog.getLatestDialog();
				return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
			}
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}
}
