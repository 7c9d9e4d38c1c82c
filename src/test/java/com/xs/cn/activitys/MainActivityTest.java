/*
 * Starts MainActivity with or without an "id" extra and checks the tab pager against
 * MainTabFragEnum: the page count, that every tab is shown, and which page each tab id selects.
 * The servers start once for the whole class. Every hub started is kept in hubs, so that the
 * @After method can finish it.
 */
package com.xs.cn.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.dorvalio.readnovel.common.MainTabFragEnum;
import com.xs.webad.R;

import stubs.StubServers;

/** The app starts: BookApp runs, the hub resumes with its tabs, and the "id" extra picks the tab. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@BeforeClass
	public static void servers() throws Exception {
		StubServers.start();
	}

	private final List<MainActivity> hubs = new ArrayList<MainActivity>();

	/** finishes the hubs, so that their start-up notice, which comes later, shows nowhere */
	@After
	public void finishHubs() {
		for (MainActivity hub : hubs) {
			hub.finish();
		}
	}

	private MainActivity start(Integer id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		if (id != null) {
			intent.putExtra("id", id);
		}
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// Idling after setup runs the messages posted during start-up, so the pager's current item
		// is settled before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		hubs.add(c.get());
		return c.get();
	}

	@Test
	public void appStartsOnTheHub() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof BookApp);
		assertSame(RuntimeEnvironment.getApplication(), BookApp.getInstance());
		MainActivity hub = start(null);
		assertTrue(hub.getWindow().getDecorView().isShown());
		// The pager has one page per enum value.
		assertEquals(MainTabFragEnum.values().length, hub.getViewPager().getAdapter().getCount());
		for (MainTabFragEnum tab : MainTabFragEnum.values()) {
			assertTrue(hub.findViewById(tab.getTabId()).isShown());
		}
		// Without an "id" extra, the first page is selected.
		assertEquals(0, hub.getViewPager().getCurrentItem());
	}

	@Test
	public void idExtraSelectsItsTab() {
		for (MainTabFragEnum tab : MainTabFragEnum.values()) {
			MainActivity hub = start(tab.getTabId());
			// getIndex is the page that the tab id leads to, and the tab's own view must also be
			// marked selected.
			assertEquals(tab.getIndex(), hub.getViewPager().getCurrentItem());
			assertTrue(hub.findViewById(tab.getTabId()).isSelected());
		}
		// the ranking has no page of its own: it shows the book city
		assertEquals(MainTabFragEnum.bookcity.getIndex(), start(R.id.main_paihang).getViewPager().getCurrentItem());
	}
}
