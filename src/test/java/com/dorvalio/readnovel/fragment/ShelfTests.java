/*
 * Helpers shared by the shelf and guide tests for waiting on background work and reading the
 * bookshelf list as plain strings. waitFor repeatedly drains the Robolectric main looper, because
 * background tasks post their results there. rows() then renders every adapter row of the shelf
 * fragment's list and reads it back into one string per row.
 */
package com.dorvalio.readnovel.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvalio.readnovel.common.MainTabFragEnum;
import com.xs.webad.R;

/** Waiting and reading helpers shared by the shelf and guide tests. */
final class ShelfTests {
	private ShelfTests() {
	}

	/** Idles the main looper until the condition holds (background tasks post to it). */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The ten-second deadline is wall-clock time, so a condition that never becomes true costs
		// ten real seconds before the test fails.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			// The short sleep gives background threads time to post before the looper is drained
			// again.
			Thread.sleep(20);
		}
		// The condition is checked once more after the deadline, so a result that lands at the
		// last moment still passes, and otherwise the failure names what was awaited.
		assertTrue("timed out: " + what, condition.call());
	}

	static BookShelfFragment shelf() {
		// Casts the fragment held by MainTabFragEnum.bookshelf, so this fails if that entry holds
		// another fragment type or the shelf tab has not been created.
		return (BookShelfFragment) MainTabFragEnum.bookshelf.getFrag();
	}

	/** The shelf's rows as "title|author|last read|mark" (mark empty when hidden). */
	static List<String> rows() {
		ListView list = (ListView) shelf().getView().findViewById(R.id.bookshelf_list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing null as the convertView makes the adapter build a fresh row view for each
			// position, so rows are read without any recycling.
			View v = list.getAdapter().getView(i, null, list);
			TextView mark = (TextView) v.findViewById(R.id.bf_item_update);
			// The mark column is empty unless the update view is VISIBLE: a hidden mark with
			// leftover text still reads as "".
			rows.add(text(v, R.id.bf_item_title) + "|" + text(v, R.id.bf_item_author) + "|"
					+ text(v, R.id.bf_item_lastread) + "|"
					+ (mark.getVisibility() == View.VISIBLE ? mark.getText() : ""));
		}
		return rows;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
