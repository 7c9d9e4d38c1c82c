/*
 * Calls ApiRequests against the stub backend and checks what each callback receives, what
 * DataCache keeps afterwards and the parameters the backend recorded per request code. Each Answer
 * is a callback whose await blocks until the request ends, so calls within a test run one after
 * another. The SDK is initialised with the Ranking entry before any request.
 */
package cn.mibetia.gamecenter.api2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.mibetia.gamecenter.GcTestSupport;
import cn.mibetia.gamecenter.GcTestSupport.Answer;
import cn.mibetia.gamecenter.config.GameCenterSdk;
import cn.mibetia.gamecenter.open.EntryPositionType;
import cn.mibetia.gamecenter.response.AdResponse;
import cn.mibetia.gamecenter.response.GameDetailResponse;
import cn.mibetia.gamecenter.response.GameListResponse;
import cn.mibetia.gamecenter.response.InitResponse;
import cn.mibetia.gamecenter.util.Md5Util;
import stubs.GameCenterBackend;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApiRequestsTest {

	private Context ctx;

	@Before
	public void setUp() throws Exception {
		GcTestSupport.setUp();
		ctx = RuntimeEnvironment.getApplication();
		GameCenterSdk.init(ctx, GcTestSupport.APPID, EntryPositionType.Ranking);
	}

	@Test
	public void loginThenPagesBannersDetailAndPosition() throws Exception {
		Answer login = new Answer();
		ApiRequests.getLoginInfo(ctx, login);
		assertTrue(login.await().ok);
		assertTrue(((InitResponse) login.response).getContent().contains("欢迎"));
		Map<String, String> sent = GameCenterBackend.received("110001").get(0);
		// The sign is the MD5 of the request code, a bar and the app id, e.g. md5("110001|" +
		// APPID).
		assertEquals(Md5Util.md5("110001|" + GcTestSupport.APPID), sent.get("sign"));

		// the list, page by page, appended in the cache
		for (int page = 1; page <= 3; page++) {
			Answer a = new Answer();
			ApiRequests.requestPage(ctx, page, "", a);
			assertTrue(a.await().ok);
			// Pages hold 4, 2 and 0 games and the cache appends them, so after page 3 it holds 4 +
			// 2 + 0 = 6 and index 5 is the last game of page 2.
			assertEquals(page == 1 ? 4 : page == 2 ? 2 : 0, ((GameListResponse) a.response).getItems().size());
		}
		GameListResponse all = DataCache.getInstance().getGameList(ctx);
		assertEquals(6, all.getItems().size());
		assertEquals("欢乐象棋", all.getItems().get(5).getName());

		Answer banners = new Answer();
		ApiRequests.requestPlatformInfo(ctx, banners);
		assertTrue(banners.await().ok);
		// Read from the cache rather than the callback, so keeping the banner list is covered too.
		assertEquals(105, DataCache.getInstance().getPageBanner(ctx).getBannerList().get(1).getGameid());

		Answer detail = new Answer();
		ApiRequests.requestGameImage(ctx, 103, 1031, "cw103", "", detail);
		assertTrue(detail.await().ok);
		GameDetailResponse d = DataCache.getInstance().getGameDetail(ctx, 103);
		assertEquals("极速狂飙", d.getName());
		assertEquals(GameCenterBackend.apkUrl("com.example.gc.racing"), d.getDownloadUrl());
		assertEquals(2, d.getImageList().size());
		// Position 13 is not among the call's arguments; the test expects it from SDK state with
		// the Ranking entry set in setUp.
		assertEquals("13", GameCenterBackend.received("111003").get(0).get("position"));

		Answer position = new Answer();
		ApiRequests.requestPosition(ctx, "12", position);
		assertTrue(position.await().ok);
		// The position report succeeds without a response object.
		assertNull(position.response);
		assertEquals("12", GameCenterBackend.received("110006").get(0).get("position"));
	}

	@Test
	public void floatNoticeAndExitAdsAreCached() throws Exception {
		Answer exit = new Answer();
		ApiRequests.getBanner(ctx, exit);
		assertTrue(exit.await().ok);
		assertEquals(3, DataCache.getInstance().getExit().getAdItems().get(0).getTotype());
		Answer notice = new Answer();
		ApiRequests.getNotice(ctx, notice);
		assertEquals("三国霸业新版上线", ((AdResponse) notice.await().response).getAdItems().get(0).getAdstitle());
		Answer floating = new Answer();
		ApiRequests.getAdvertise(ctx, floating);
		assertEquals("com.example.gc.garden", ((AdResponse) floating.await().response).getAdItems().get(0).getPackagename());

		// a second call answers from the cache, without a request
		Answer again = new Answer();
		ApiRequests.getBanner(ctx, again);
		// assertSame shows the very cached object is handed back, and the backend saw 110009 only
		// once.
		assertSame(exit.response, again.await().response);
		assertEquals(1, GameCenterBackend.received("110009").size());
	}
}
