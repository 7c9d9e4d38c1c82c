/*
 * Tests voting month tickets through the vote page. The page is a dialog holding a WebView, and
 * its "xs" JavaScript object sends the vote. vote() opens the page, checks the loaded URL, calls
 * sendMonthTicket and waits for the result AlertDialog. The tests then check the stub backend's
 * ticket counts, the local MonthTicketRecord rows and the result message. Account 200001 starts
 * with three tickets: after voting 2 one is left, and after two failed votes all three remain.
 */
package com.dorvalio.readnovel.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.dorvalio.readnovel.beans.WebView;
import com.dorvalio.readnovel.common.JavaScript;
import com.dorvalio.readnovel.db.orm.dao.XSDBHelper;
import com.dorvalio.readnovel.db.orm.model.MonthTicketRecord;
import com.readnovel.base.db.orm.DBHelper;
import com.xs.webad.R;

import stubs.NovelBackend;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MonthTicketTaskTest {
	private Activity activity;
	private NovelBackend.Account user;

	@Before
	public void setUp() throws Exception {
		StubServers.start();
		NovelBackend.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		user = NovelBackend.account("200001");
	}

	/**
	 * Depth-first search of the view tree; it returns the first WebView found, or null if there is
	 * none.
	 */
	private static WebView findWebView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = findWebView(((ViewGroup) v).getChildAt(i));
			if (w != null) {
				return w;
			}
		}
		return null;
	}

	/** Opens the vote page for the book, votes n tickets through the page's "xs" object, returns the dialog shown. */
	private AlertDialog vote(String aid, String token, String n) throws Exception {
		MonthTicketPageTask.createDialog(activity, aid, user.uid, token);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog page = ShadowDialog.getLatestDialog();
		assertTrue(page.isShowing());
		WebView wv = findWebView(page.getWindow().getDecorView());
		String url = shadowOf(wv).getLastLoadedUrl();
		// The URL must begin with the vote action plus book, user and token, followed by "&", so
		// further public arguments may come after it.
		assertTrue(url, url.startsWith("https://opendata.host.example/web/user.php?a=go_app_send_yuepiao&articleid=" + aid
				+ "&uid=" + user.uid + "&token=" + token + "&"));
		// Remembered so the wait below can tell a newly shown result dialog from one left over
		// from an earlier vote.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		((JavaScript) shadowOf(wv).getJavascriptInterface("xs")).sendMonthTicket(n);
		// The page dialog closes as soon as the vote is sent, before any answer from the server.
		assertFalse(page.isShowing());
		long end = System.currentTimeMillis() + 10000;
		// Keeps waiting while no new AlertDialog has appeared or the newest one is still the
		// progress dialog, so the result dialog is the one returned.
		while ((ShadowAlertDialog.getLatestAlertDialog() == before
				|| ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(shown);
		return shown;
	}

	private static String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void voteIsCountedRecordedAndThanked() throws Exception {
		AlertDialog done = vote("1001", user.token, "2");
		List<String> thanks = Arrays.asList(activity.getResources().getStringArray(R.array.month_ticket_success_msg));
		assertTrue(thanks.contains(message(done)));
		// Three tickets minus the two just voted leaves one, and the book's total rises by two.
		assertEquals(1, NovelBackend.monthTicketsLeft(user.uid));
		assertEquals(2, NovelBackend.monthTicketsOf("1001"));
		List<MonthTicketRecord> records = ((XSDBHelper) DBHelper.getHelper(XSDBHelper.class))
				.<com.j256.ormlite.dao.Dao<MonthTicketRecord, String>, MonthTicketRecord>getDao(MonthTicketRecord.class)
				.queryForAll();
		assertEquals(1, records.size());
		assertEquals("1001", records.get(0).getBookId());
		assertEquals(user.uid, records.get(0).getUserId());
	}

	@Test
	public void tooFewThenNoTicketsLeftOpensTheRechargeCentre() throws Exception {
		// Five is more than the three held, so the vote is refused with the "not enough tickets"
		// message.
		assertEquals("投月票失败，月票不足！", message(vote("1001", user.token, "5")));
		// Voting three uses up all tickets, so the next single-ticket vote fails for lack of
		// balance.
		vote("1002", user.token, "3");
		AlertDialog empty = vote("1003", user.token, "1");
		assertEquals("投月票失败，用户余额不足", message(empty));
		assertEquals(0, NovelBackend.monthTicketsOf("1003"));
		// The positive button of the no-balance dialog starts the recharge activity.
		empty.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.xs.cn.activitys.BaseConsumeCenter",
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongTokenAndServerDown() throws Exception {
		assertEquals("投月票失败，用户id无效", message(vote("1001", "bad", "1")));
		StubServers.stop();
		try {
			assertEquals("投月票失败，请检查网络状体！", message(vote("1001", user.token, "1")));
		} finally {
			StubServers.start();
		}
		// Neither the bad-token vote nor the offline vote used any ticket.
		assertEquals(3, NovelBackend.monthTicketsLeft(user.uid));
	}

	@Test
	public void pageOpensAgainOnceDismissed() throws Exception {
		// Opening the page and dismissing it without voting must not stop the page from opening
		// again.
		MonthTicketPageTask.createDialog(activity, "1001", user.uid, user.token);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().dismiss();
		vote("1001", user.token, "1");
	}
}
