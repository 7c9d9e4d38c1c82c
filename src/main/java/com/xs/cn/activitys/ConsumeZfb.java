/*
 * Alipay top-up panel that only validates and delegates. It checks the login and a positive
 * amount, then passes PAY_APP or PAY_WAP to the callback set by setOnAlipayPlugClick. Whoever
 * installs that callback starts the payment itself and can read the amount through getMoney.
 */
package com.xs.cn.activitys;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.readnovel.base.util.StringUtils;
import com.readnovel.singlebook.DataCallBack;
import com.xs.webad.R;

/**
 * 充值中心的支付宝充值：输入金额，选支付宝钱包（回调1）或网页支付（回调2）。
 * 没有登录或没有金额时提示，不回调。
 */
public class ConsumeZfb extends LinearLayout {
	/** 支付宝钱包支付 */
	public static final int PAY_APP = 1;
	/** 支付宝网页支付 */
	public static final int PAY_WAP = 2;

	private final String uid;
	private final EditText input;
	/**
	 * Receives 1 or 2; stays null until it is set.
	 */
	private DataCallBack<Integer> onAlipayPlugClick;

	public ConsumeZfb(Activity activity, String uid) {
		super(activity);
		this.uid = uid;
		View.inflate(activity, R.layout.consume_zfb, this);
		input = (EditText) findViewById(R.id.consume_zfb_input);
		findViewById(R.id.consume_zfb_app).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay(PAY_APP);
			}
		});
		findViewById(R.id.consume_zfb_wap).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay(PAY_WAP);
			}
		});
	}

	private void pay(int way) {
		if (StringUtils.isBlank(uid) || "-1".equals(uid)) {
			Toast.makeText(getContext(), "您还没有登录哦~", Toast.LENGTH_SHORT).show();
			return;
		}
		if (getMoney() <= 0) {
			Toast.makeText(getContext(), "请输入充值金额", Toast.LENGTH_SHORT).show();
			input.requestFocus();
			return;
		}
		// Without a callback, a valid click does nothing.
		if (onAlipayPlugClick != null) {
			onAlipayPlugClick.callBack(way);
		}
	}

	public void setOnAlipayPlugClick(DataCallBack<Integer> callBack) {
		this.onAlipayPlugClick = callBack;
	}

	/** 输入的金额（元），没有输入或不是数字时为0 */
	public double getMoney() {
		try {
			// Decimals are accepted, so "0.5" passes the positive check; "abc" or "" gives 0 and
			// is rejected.
			return Double.parseDouble(input.getText().toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
