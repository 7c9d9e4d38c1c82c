/*
 * Drives the public EWanGameCenterSdk calls: three ad-list requests, click handling per totype and
 * image loading. setUp does not init the SDK; each ad-list call takes the app id and brings about
 * the login itself. The tests check that the login happens once, lists are cached after the first
 * ask, failures give a null list, and clicks start the matching activity or download and are
 * reported to the backend.
 */
package cn.mibetia.gamecenter.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import cn.mibetia.gamecenter.GcTestSupport;
import cn.mibetia.gamecenter.activity.GameCenterActivity;
import cn.mibetia.gamecenter.activity.GameDetailsActivity;
import cn.mibetia.gamecenter.api2.DataCache;
import cn.mibetia.gamecenter.api2.DownloadTaskManager;
import cn.mibetia.gamecenter.api2.FilePaths;
import cn.mibetia.gamecenter.config.GameCenterSdk;
import cn.mibetia.gamecenter.model.DownloadTask;
import stubs.GameCenterBackend;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EWanGameCenterSdkTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		GcTestSupport.setUp();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
	}

	/** Asks the public API for an ad list and waits for the listener. */
	private List<EWanAdItem> adData(final int which, String appid) throws Exception {
		// An array so the anonymous listener can write both slots; the flag in slot 1 tells a call
		// that answered null from one not yet answered, which the failure test needs.
		final Object[] got = { null, false };
		EWanPublicAdDataListener listener = new EWanPublicAdDataListener() {
			@Override
			public void callback(List<EWanAdItem> list) {
				got[0] = list;
				got[1] = true;
			}
		};
		// 0 asks for the rank ads, 1 for the book city banner ads, anything else for the left list
		// ads.
		if (which == 0) {
			EWanGameCenterSdk.getRankAdData(app, appid, listener);
		} else if (which == 1) {
			EWanGameCenterSdk.getBookCityBannerAdData(app, appid, listener);
		} else {
			EWanGameCenterSdk.getLeftListAdData(app, appid, listener);
		}
		GcTestSupport.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return (Boolean) got[1];
			}
		});
		@SuppressWarnings("unchecked")
		List<EWanAdItem> list = (List<EWanAdItem>) got[0];
		return list;
	}

	@Test
	public void adListsOfTheThreePlacesAfterTheLogin() throws Exception {
		List<EWanAdItem> rank = adData(0, GcTestSupport.APPID);
		assertEquals(1, rank.size());
		assertEquals("剑侠传说", rank.get(0).getName());
		assertEquals(9, rank.get(0).getAdType());
		assertEquals("榜单推荐", rank.get(0).getAdssummary());
		assertEquals(2, adData(1, GcTestSupport.APPID).size());
		assertEquals("欢乐象棋", adData(2, GcTestSupport.APPID).get(0).getName());
		// Three lists but one 110001 request, so later lists reuse the first login.
		assertEquals(1, GameCenterBackend.received("110001").size());
		// The third list request, the left list, is sent with adstype 10.
		assertEquals("10", GameCenterBackend.received("111012").get(2).get("adstype"));
		// a second ask is answered from the cache
		assertEquals(rank, adData(0, GcTestSupport.APPID));
		// The repeat ask gives an equal list while the backend count stays at 3.
		assertEquals(3, GameCenterBackend.received("111012").size());
	}

	@Test
	public void adListIsNullWhenTheLoginOrTheListFails() throws Exception {
		// An unregistered app id gives null.
		assertNull(adData(0, "99999"));
		GameCenterBackend.failNext(503);
		assertNull(adData(0, GcTestSupport.APPID)); // the login
		GameCenterBackend.garbleNext();
		// The login now succeeds, but the garbled list answer also ends in null and nothing is
		// cached for 8.
		assertNull(adData(1, GcTestSupport.APPID)); // the list
		assertNull(DataCache.getInstance().getAd(8));
	}

	@Test
	public void clickOfEachTypeIsReportedAndRouted() throws Exception {
		// totype 1: download
		final EWanAdItem download = adData(1, GcTestSupport.APPID).get(0);
		EWanGameCenterSdk.adClickEvent(app, download);
		GcTestSupport.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				DownloadTask task = DownloadTaskManager.getInstance(app).findTaskByUrl(download.getDownloadurl());
				// The wait ends once the item has a download id above 0 and its task, found by
				// URL, reaches state 2.
				return download.getDownid() > 0 && task != null && task.getState() == 2;
			}
		});
		Map<String, String> click = GameCenterBackend.received("110010").get(0);
		assertEquals("b1", click.get("advertiseid"));
		// The click report carries downid 0 even though the item's downid ends above 0, and a
		// download click starts no activity.
		assertEquals("0", click.get("downid"));
		assertTrue(shadowOf(app).getNextStartedActivity() == null);

		// totype 2: the game centre, entered from the ranking
		EWanAdItem centre = adData(0, GcTestSupport.APPID).get(0);
		EWanGameCenterSdk.adClickEvent(app, centre);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(GameCenterActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra(GameCenterActivity.IS_CLOSE_ACTIVITY_WHEN_ERROR, false));
		// The click also sets the SDK's entry position to Ranking, and the activity is told to
		// close on an error.
		assertEquals(EntryPositionType.Ranking, GameCenterSdk.entryPositionType);

		// totype 3: the game's details
		EWanAdItem details = adData(2, GcTestSupport.APPID).get(0);
		EWanGameCenterSdk.adClickEvent(app, details);
		intent = shadowOf(app).getNextStartedActivity();
		assertEquals(GameDetailsActivity.class.getName(), intent.getComponent().getClassName());
		// The details screen gets the ad's game id 106, image id 1061 and packet id cw106 as
		// extras.
		assertEquals(106, intent.getIntExtra(GameDetailsActivity.GAME_ID, 0));
		assertEquals(1061, intent.getIntExtra(GameDetailsActivity.IMAGE_ID, 0));
		assertEquals("cw106", intent.getStringExtra(GameDetailsActivity.PACKET_ID));
		// Waits until all three clicks have been reported.
		GcTestSupport.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return GameCenterBackend.received("110010").size() == 3;
			}
		});
	}

	@Test
	public void adImageIsDownloadedOnceCachedAndHandedBackWithItsTagAndUrl() throws Exception {
		final String url = adData(1, GcTestSupport.APPID).get(0).getImageurl();
		final List<Object[]> got = new ArrayList<Object[]>();
		EWanGameCenterSdk.getImageListener listener = new EWanGameCenterSdk.getImageListener() {
			@Override
			public void onData(String tag, String u, Bitmap bitmap) {
				got.add(new Object[] { tag, u, bitmap });
			}
		};
		EWanGameCenterSdk.getImageBitmap(app, "b1", url, listener);
		GcTestSupport.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return got.size() == 1;
			}
		});
		// The first call writes the image to the path FilePaths.getImagePath gives for the URL.
		assertTrue(new File(FilePaths.getImagePath(app, GameCenterSdk.IMAGE_DIR, url)).isFile());
		// The second call, with a new tag, is answered from the file already on disk.
		EWanGameCenterSdk.getImageBitmap(app, "again", url, listener);
		GcTestSupport.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return got.size() == 2;
			}
		});
		assertEquals("b1", got.get(0)[0]);
		assertEquals(url, got.get(0)[1]);
		assertNotNull(got.get(0)[2]);
		assertEquals("again", got.get(1)[0]);
		assertNotNull(got.get(1)[2]);
		// The backend served ab1.png only once, while each call still got its own tag back with a
		// bitmap.
		assertEquals("[ab1.png]", GameCenterBackend.imageRequests().toString());
	}
}
