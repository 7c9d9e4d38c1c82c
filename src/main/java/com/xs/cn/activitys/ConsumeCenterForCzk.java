/*
 * Phone-card top-up panel. submit checks the login and an integer amount from 5 to 60, then calls
 * the shared static pay, which the QQ-card screen also uses. pay checks the card number and
 * password and sends them through an EasyTask. A progress dialog covers the request, and the
 * server's reply, or a network-error text, appears in the result view.
 */
package com.xs.cn.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.StringUtils;
import com.readnovel.base.util.ViewUtils;
import com.xs.cn.http.HttpImpl;
import com.xs.webad.R;

import org.json.JSONObject;

/**
 * 充值中心的手机充值卡：输入金额（5到60元）、卡号和密码，交给服务器的充值卡支付，显示它的回答。
 */
public class ConsumeCenterForCzk extends LinearLayout {
	static final int MIN_MONEY = 5;
	static final int MAX_MONEY = 60;

	private final Activity activity;
	private final String uid;
	private final String username;
	private final EditText money, cardNo, cardPwd;
	private final TextView result;

	public ConsumeCenterForCzk(Activity activity, String uid, String username) {
		super(activity);
		this.activity = activity;
		this.uid = uid;
		this.username = username;
		View.inflate(activity, R.layout.consume_czk, this);
		money = (EditText) findViewById(R.id.czk_money);
		cardNo = (EditText) findViewById(R.id.czk_card_no);
		cardPwd = (EditText) findViewById(R.id.czk_card_pwd);
		result = (TextView) findViewById(R.id.czk_result);
		findViewById(R.id.czk_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit() {
		// A blank uid or "-1", the guest id, means the user is not logged in.
		if (StringUtils.isBlank(uid) || "-1".equals(uid)) {
			Toast.makeText(activity, "您还没有登录哦~", Toast.LENGTH_SHORT).show();
			return;
		}
		// Stays 0 when parsing fails, which the range check then rejects: "4.5" or "" gives 0, and
		// "61" is out of range.
		int fee = 0;
		try {
			fee = Integer.parseInt(money.getText().toString().trim());
		} catch (NumberFormatException e) {
			// 没有输入金额
		}
		if (fee < MIN_MONEY || fee > MAX_MONEY) {
			Toast.makeText(activity, "请输入5到60之间的整数金额", Toast.LENGTH_SHORT).show();
			money.requestFocus();
			return;
		}
		pay(activity, "phone_card", uid, username, fee, cardNo, cardPwd, result);
	}

	/**
	 * 卡号、密码都填了就交给服务器（cardType: phone_card 或 qq_card），回答显示在 result 里。
	 */
	static void pay(final Activity activity, final String cardType, final String uid, final String username,
			final int fee, EditText cardNoInput, EditText cardPwdInput, final TextView result) {
		// The number and password are read on the main thread before the task starts, and are
		// captured as finals for the background call.
		final String no = cardNoInput.getText().toString().trim();
		final String pwd = cardPwdInput.getText().toString().trim();
		if (no.length() == 0 || pwd.length() == 0) {
			Toast.makeText(activity, "请输入卡号和密码", Toast.LENGTH_SHORT).show();
			return;
		}
		new EasyTask<Activity, Void, Void, JSONObject>(activity) {
			private ProgressDialog pd;

			@Override
			public void onPreExecute() {
				// onPreExecute runs on the main thread before the request, so the dialog is always
				// set before onPostExecute dismisses it.
				pd = ViewUtils.progressLoading(caller, "正在提交...");
			}

			@Override
			public JSONObject doInBackground(Void... params) {
				return HttpImpl.cardPay(caller, cardType, uid, username, fee, no, pwd);
			}

			@Override
			public void onPostExecute(JSONObject answer) {
				pd.dismiss();
				// A null reply from cardPay is treated as a network failure; otherwise code "1"
				// means success, and msg, if present, replaces the default text.
				if (answer == null) {
					result.setText(caller.getString(R.string.net_err_need_check_msg));
				} else if ("1".equals(answer.optString("code"))) {
					result.setText(answer.optString("msg", "充值成功"));
				} else {
					result.setText(answer.optString("msg", "充值失败"));
				}
				result.setVisibility(View.VISIBLE);
			}
		}.execute();
	}
}
