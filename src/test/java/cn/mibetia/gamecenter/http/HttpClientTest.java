/*
 * Checks how failures reach a request's callback: the stub backend fails, garbles or answers with
 * an error, or the shadow ConnectivityManager reports no network, and each Answer's error code and
 * message and the DataCache are compared. GameCenterSdk.appId is a static field the tests
 * overwrite, so it is set back before requests that need the registered id.
 */
package cn.mibetia.gamecenter.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.mibetia.gamecenter.GcTestSupport;
import cn.mibetia.gamecenter.GcTestSupport.Answer;
import cn.mibetia.gamecenter.api2.ApiRequests;
import cn.mibetia.gamecenter.api2.DataCache;
import cn.mibetia.gamecenter.config.ErrorCodes;
import cn.mibetia.gamecenter.config.GameCenterSdk;
import cn.mibetia.gamecenter.open.EntryPositionType;
import stubs.GameCenterBackend;

/** The error paths every request rests on: HTTP error status, an error answer, a bad body, no network. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpClientTest {

	private Context ctx;

	@Before
	public void setUp() throws Exception {
		GcTestSupport.setUp();
		ctx = RuntimeEnvironment.getApplication();
		GameCenterSdk.init(ctx, GcTestSupport.APPID, EntryPositionType.Common);
	}

	@Test
	public void httpErrorStatusAndBadBodyReachOnErrorAndCacheNothing() throws Exception {
		GameCenterBackend.failNext(500);
		Answer a = new Answer();
		ApiRequests.requestPage(ctx, 1, "", a);
		assertFalse(a.await().ok);
		// An HTTP 500 status maps to ErrorCodes.ERROR_SERVER.
		assertEquals(ErrorCodes.ERROR_SERVER, a.errorCode);

		GameCenterBackend.garbleNext();
		Answer b = new Answer();
		ApiRequests.requestPage(ctx, 1, "", b);
		assertFalse(b.await().ok);
		// A body that cannot be parsed maps to ERROR_NETWORK, not ERROR_SERVER, and neither
		// failure leaves a game list in the cache.
		assertEquals(ErrorCodes.ERROR_NETWORK, b.errorCode);
		assertNull(DataCache.getInstance().getGameList(ctx));
	}

	@Test
	public void errorAnswersCarryTheServersCodes() throws Exception {
		GameCenterSdk.appId = "99999"; // not registered
		Answer login = new Answer();
		ApiRequests.getLoginInfo(ctx, login);
		// The unregistered id gets the server's own code 1001 passed through, and no init info is
		// cached.
		assertEquals(1001, login.await().errorCode);
		assertNull(DataCache.getInstance().getInitInfo(ctx));
		// the entry report knows no server codes
		Answer position = new Answer();
		ApiRequests.requestPosition(ctx, "1", position);
		assertEquals(ErrorCodes.ERROR_UNKNOWN, position.await().errorCode);

		// the ad-click report gives its code as the message
		GameCenterSdk.appId = GcTestSupport.APPID;
		Answer click = new Answer();
		ApiRequests.requestAdReport(ctx, "x", "999", 1, 1, "0", 0, click);
		// The ad report fails with -100 and carries the server's code 1004 as its message text.
		assertEquals(-100, click.await().errorCode);
		assertEquals("1004", click.message);
	}

	@Test
	public void noNetworkFailsWithoutSending() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the request fails with ERROR_NETWORK and 110001 never reaches the
		// backend.
		shadowOf(cm).setActiveNetworkInfo(null);
		Answer a = new Answer();
		ApiRequests.getLoginInfo(ctx, a);
		assertEquals(ErrorCodes.ERROR_NETWORK, a.await().errorCode);
		assertTrue(GameCenterBackend.received("110001").isEmpty());
	}
}
