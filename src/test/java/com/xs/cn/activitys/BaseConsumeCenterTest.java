/*
 * Robolectric tests of the recharge centre BaseConsumeCenter. Each test opens the screen, with an
 * optional tag, and waits until a channel view appears in content_container. It then types
 * amounts, clicks buttons and checks two things: what NovelBackend recorded (requests and orders)
 * and what the screen shows (dialogs, toasts, WebView URLs and started intents). setUp logs
 * account 200001 in through both UserHelper and LocalStore. tearDown clears the scripted PayTask
 * answer, so one test's payment result cannot reach the next.
 */
package com.xs.cn.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLDecoder;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.alipay.sdk.app.PayTask;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.LocalStore;
import com.dorvalio.readnovel.common.UserHelper;
import com.xs.webad.R;

import stubs.NovelBackend;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class BaseConsumeCenterTest {
	/**
	 * Every web-payment URL must start with this prefix; the backend action name follows the "a=".
	 */
	private static final String BOOKSHOP = "http://opendata.bookshop.example/web/alipay.php?a=";
	private BaseConsumeCenter screen;

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		NovelBackend.reset();
		// The user is built from the server's own account record, so the uid and token match what
		// the backend checks.
		NovelBackend.Account a = NovelBackend.account("200001");
		User u = new User();
		u.setUid(a.uid);
		u.setToken(a.token);
		u.setUsername(a.username);
		UserHelper.getInstance().setUser(u);
		// The stored login status is set together with the user, matching the logged-out case,
		// which clears both.
		LocalStore.setCurLoginStatus(RuntimeEnvironment.getApplication(), LocalStore.UserLoginStatus.login);
	}

	@After
	public void tearDown() {
		// Without this reset, a result scripted by answer would still be returned to a later test;
		// afterwards PayTask again gives the unpaid answer the wallet test expects.
		PayTask.answer(null);
	}

	/**
	 * Unlike AccountSupport.waitFor, idle runs only what is already due, without moving the looper
	 * clock. The condition is checked first, so a condition that already holds costs no idling.
	 */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Opens the recharge centre and waits for the server's channels and the opened channel's view. */
	private void open(String tag) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BaseConsumeCenter.class);
		if (tag != null) {
			i.putExtra("tag", tag);
		}
		screen = Robolectric.buildActivity(BaseConsumeCenter.class, i).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return content() != null;
			}
		});
	}

	/**
	 * The opened channel's view is the first child of content_container; this returns null until
	 * the screen has added it.
	 */
	private View content() {
		ViewGroup c = (ViewGroup) screen.findViewById(R.id.content_container);
		return c.getChildCount() == 0 ? null : c.getChildAt(0);
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void type(int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * The page must have registered the "xs" JavaScript interface, so a URL loaded by a view
	 * without that bridge fails the test.
	 */
	private String loadedUrl() {
		WebView wv = (WebView) content();
		assertNotNull(shadowOf(wv).getJavascriptInterface("xs"));
		return shadowOf(wv).getLastLoadedUrl();
	}

	private AlertDialog waitForDialog(final String message) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// String.valueOf turns the CharSequence message, even a null one, into a string
				// that equals can compare.
				return d != null && message.equals(String.valueOf(shadowOf(d).getMessage()));
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void serverChannelsShowAndTheFlaggedOrTaggedOneOpens() throws Exception {
		open(null);
		int[] ids = { R.id.consume_phone, R.id.consume_sms, R.id.consume_czk, R.id.consume_zfb, R.id.consume_wy,
				R.id.consume_qb };
		// The labels are in the same order as ids, so index i pairs each button with its expected
		// text.
		String[] names = { "手机包月", "短信充值", "手机充值卡", "支付宝充值", "银行卡充值", "Q币卡充值" };
		for (int i = 0; i < ids.length; i++) {
			Button b = (Button) screen.findViewById(ids[i]);
			assertEquals(View.VISIBLE, b.getVisibility());
			assertEquals(names[i], b.getText().toString());
		}
		// no channel flagged: the default tag, Alipay
		assertTrue(content() instanceof ConsumeZfb);
		// The content view's tag is the button of its channel, which ties the shown view to the
		// zfb button.
		assertEquals(screen.findViewById(R.id.consume_zfb), content().getTag());

		open("银行卡充值");
		assertNotNull(content().findViewById(R.id.consume_wy_input));

		// the server's flag wins over the tag
		NovelBackend.setDefaultChannel("Q币卡充值");
		open("银行卡充值");
		assertNotNull(content().findViewById(R.id.qb_5));
	}

	@Test
	public void alipayWalletPaysTheServerSignedOrderAndShowsTheUnpaidAnswer() throws Exception {
		open(null);
		type(R.id.consume_zfb_input, "10");
		click(R.id.consume_zfb_app);
		waitForDialog("支付未完成");

		List<NovelBackend.Request> reqs = NovelBackend.requests("alipay_app");
		assertEquals(1, reqs.size());
		assertEquals("200001", reqs.get(0).str("uid"));
		// The typed 10 reaches the server as 10.0, while the order the server keeps uses two
		// decimals, 10.00.
		assertEquals("10.0", reqs.get(0).str("fee"));
		NovelBackend.Order order = NovelBackend.orders().get(0);
		assertEquals("10.00", order.fee);
		assertEquals("unpaid", order.status);
		// Alipay got the server's order with its signature, which checks out
		String payParams = PayTask.lastOrderInfo();
		// The order info has the form content&sign="…"&sign_type="RSA"; everything before &sign="
		// is the signed content.
		String content = payParams.substring(0, payParams.indexOf("&sign=\""));
		assertTrue(content.contains("out_trade_no=\"" + order.tradeNo + "\""));
		assertTrue(payParams.endsWith("\"&sign_type=\"RSA\""));
		// Adding 7, the length of &sign=", skips to the signature, which runs up to "&sign_type.
		// It is URL-encoded, so it is decoded before the Base64 step.
		String sign = URLDecoder.decode(payParams.substring(content.length() + 7, payParams.indexOf("\"&sign_type")),
				"UTF-8");
		// Verifying with the backend's public key shows that the app passed the server-signed
		// string to PayTask unchanged.
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initVerify(NovelBackend.alipayPublicKey());
		sig.update(content.getBytes("UTF-8"));
		assertTrue(sig.verify(Base64.getDecoder().decode(sign)));
	}

	@Test
	public void alipaySuccessSetByTheTestShowsTheSuccessDialogWhoseOkOpensTheUserCentre() throws Exception {
		// The result is scripted before the screen opens, so the pay call receives this answer
		// instead of the unpaid one.
		PayTask.answer("resultStatus={9000};memo={};result={success=\"true\"}");
		open(null);
		type(R.id.consume_zfb_input, "6");
		click(R.id.consume_zfb_app);
		AlertDialog d = waitForDialog("交易成功");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the click handler, which starts MainActivity with the user-centre tab id as
		// its "id" extra.
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(R.id.main_usercenter, next.getIntExtra("id", 0));
	}

	@Test
	public void alipayAsksForALoginThenForAnAmount() throws Exception {
		// The user is logged out in both places that setUp filled.
		UserHelper.getInstance().setUser(null);
		LocalStore.setCurLoginStatus(RuntimeEnvironment.getApplication(), LocalStore.UserLoginStatus.logout);
		open(null);
		type(R.id.consume_zfb_input, "10");
		click(R.id.consume_zfb_app);
		assertEquals("您还没有登录哦~", ShadowToast.getTextOfLatestToast());
		click(R.id.consume_zfb_wap);
		assertEquals("您还没有登录哦~", ShadowToast.getTextOfLatestToast());

		// Calling setUp again logs the account back in. A fresh screen is opened because the
		// earlier one was built while logged out.
		setUp();
		open(null);
		// With no amount typed, a toast asks for one, the Alipay view stays in place and no
		// alipay_app request reaches the server.
		click(R.id.consume_zfb_app);
		assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
		assertTrue(content() instanceof ConsumeZfb);
		assertTrue(NovelBackend.requests("alipay_app").isEmpty());
	}

	@Test
	public void webPaymentsLoadTheBackendPagesWithTheirParameters() throws Exception {
		open(null);
		// This is the query suffix every backend page gets for this account; the token is read
		// from the server so that it matches.
		String user = "&uid=200001&token=" + NovelBackend.account("200001").token + "&ct=android&pt=1&v=1&srcid=10001";

		click(R.id.consume_phone);
		assertEquals(BOOKSHOP + "month_sub_wap" + user, loadedUrl());
		click(R.id.consume_sms);
		assertTrue(content() instanceof ConsumeCenterSMS);
		assertEquals(BOOKSHOP + "sms_pay_wap" + user, loadedUrl());

		click(R.id.consume_wy);
		type(R.id.consume_wy_input, "1");
		click(R.id.consume_wy_go);
		// An amount of 1 is refused with a dialog, not a toast, and nothing is loaded.
		assertEquals("请输入2.0以上的整数", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		type(R.id.consume_wy_input, "12");
		// wy_cck_wap picks the debit-card page, which shows in the URL as channelType=debit_card.
		click(R.id.wy_cck_wap);
		click(R.id.consume_wy_go);
		String url = loadedUrl();
		// startsWith is used because the URL carries more parameters after ct.
		assertTrue(url, url.startsWith(BOOKSHOP + "alipay_pay_wap&channelType=debit_card&&uid=200001&fee=12.0&pt=1&ct=android"));

		click(R.id.consume_zfb);
		type(R.id.consume_zfb_input, "5");
		click(R.id.consume_zfb_wap);
		url = loadedUrl();
		assertTrue(url, url.startsWith(BOOKSHOP + "alipay_pay_wap&uid=200001&fee=5.0&pt=1&srcid=10001&v=1&ct=android"));
	}

	@Test
	public void phoneAndQCoinCardsGoToTheCardPaymentWhichAnswersUnpaid() throws Exception {
		open("手机充值卡");
		type(R.id.czk_money, "3");
		click(R.id.czk_submit);
		// The amount 3 lies outside the accepted 5 to 60 range, so the screen only shows a toast.
		assertEquals("请输入5到60之间的整数金额", ShadowToast.getTextOfLatestToast());
		type(R.id.czk_money, "20");
		type(R.id.czk_card_no, "1111222233334444");
		type(R.id.czk_card_pwd, "987654");
		click(R.id.czk_submit);
		final TextView czkResult = (TextView) screen.findViewById(R.id.czk_result);
		// The card result shows after a server round trip, so the test waits for it to become
		// visible.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return czkResult.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("充值卡支付暂未开通，本次没有扣款", czkResult.getText().toString());

		click(R.id.consume_qb);
		click(R.id.qb_10);
		assertEquals("Q币卡充值：10元", ((TextView) screen.findViewById(R.id.qb2_info)).getText().toString());
		type(R.id.qb2_card_no, "5555666677778888");
		type(R.id.qb2_card_pwd, "123456");
		click(R.id.qb2_submit);
		final TextView qbResult = (TextView) screen.findViewById(R.id.qb2_result);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return qbResult.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("充值卡支付暂未开通，本次没有扣款", qbResult.getText().toString());

		// There are exactly two orders, because the refused amount of 3 never reached the server.
		// The phone card comes first, then the 10-yuan Q-coin card.
		List<NovelBackend.Order> orders = NovelBackend.orders();
		assertEquals(2, orders.size());
		assertEquals("phone_card", orders.get(0).channel);
		assertEquals("20", orders.get(0).fee);
		assertEquals("1111222233334444", orders.get(0).cardNo);
		assertEquals("qq_card", orders.get(1).channel);
		assertEquals("10", orders.get(1).fee);
		assertEquals("200001", orders.get(1).uid);
		assertEquals("unpaid", orders.get(1).status);
	}
}
