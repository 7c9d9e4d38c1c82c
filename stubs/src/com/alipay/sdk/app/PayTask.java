/*
 * Stand-in for Alipay's payment SDK (a billing service that can't be had here): pay() pays nothing
 * and answers as a payment the user did not complete (resultStatus 6001). Only a test's own call
 * to answer(...) makes it give another answer.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	/** What every pay() answers unless a test set something else. */
	public static final String UNPAID = "resultStatus={6001};memo={支付未完成};result={}";

	private static volatile String answer;
	private static volatile String lastOrderInfo;

	public PayTask(Activity activity) {
	}

	/** Takes the signed order and answers; nothing is ever paid. */
	public String pay(String orderInfo) {
		// Unlike Alipay's SDK, no payment screen opens here and nothing is paid; the answer is
		// fixed.
		lastOrderInfo = orderInfo;
		String a = answer;
		return a == null ? UNPAID : a;
	}

	/** For tests only: the answer of the following pay() calls; null goes back to UNPAID. */
	public static void answer(String result) {
		answer = result;
	}

	/** For tests: the order the last pay() was given. */
	public static String lastOrderInfo() {
		return lastOrderInfo;
	}
}
