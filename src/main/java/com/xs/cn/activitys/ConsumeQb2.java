/*
 * Second step of the QQ-card top-up. The amount chosen earlier is read from LocalStore and shown.
 * On submit, the stored user id and name and the typed card number and password go to
 * ConsumeCenterForCzk.pay as a qq_card payment.
 */
package com.xs.cn.activitys;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvalio.readnovel.beans.ConsumeQQBean;
import com.dorvalio.readnovel.common.LocalStore;
import com.xs.webad.R;

/**
 * 充值中心的Q币卡充值第二步：显示选好的面额（LocalStore里的ConsumeQQBean），输入卡号和密码，
 * 交给服务器的充值卡支付，显示它的回答。
 */
public class ConsumeQb2 extends LinearLayout {

	public ConsumeQb2(final Activity activity) {
		super(activity);
		View.inflate(activity, R.layout.consume_qb2, this);
		// Read once at construction, so the amount is fixed for this view even if the stored
		// choice changes later.
		final ConsumeQQBean bean = LocalStore.getConsumeQQ(activity);
		final EditText cardNo = (EditText) findViewById(R.id.qb2_card_no);
		final EditText cardPwd = (EditText) findViewById(R.id.qb2_card_pwd);
		final TextView result = (TextView) findViewById(R.id.qb2_result);
		((TextView) findViewById(R.id.qb2_info)).setText("Q币卡充值：" + bean.getPayMoney() + "元");
		findViewById(R.id.qb2_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConsumeCenterForCzk.pay(activity, "qq_card", String.valueOf(bean.getuId()), bean.getUserName(),
						bean.getPayMoney(), cardNo, cardPwd, result);
			}
		});
	}
}
