/*
 * Splits the raw payment result on ';' and keeps the resultStatus and memo values. Either stays
 * null when it is absent or when the input is null.
 */
package com.readnovel.base.newalipay;

/**
 * 支付宝支付结果：PayTask.pay 返回的 "resultStatus={9000};memo={...};result={...}"。
 * resultStatus 为 "9000" 表示支付成功。
 */
public class Result {
	private String resultStatus;
	private String memo;

	public Result(String rawResult) {
		if (rawResult == null) {
			return;
		}
		for (String part : rawResult.split(";")) {
			if (part.startsWith("resultStatus")) {
				resultStatus = value(part, "resultStatus");
			} else if (part.startsWith("memo")) {
				memo = value(part, "memo");
			}
		}
	}

	/** key={value} 中的 value */
	private static String value(String part, String key) {
		// For example, "memo={ok}" with key "memo" gives "ok"; a value without braces is returned
		// as it stands.
		String v = part.substring(key.length());
		if (v.startsWith("=")) {
			v = v.substring(1);
		}
		if (v.startsWith("{") && v.endsWith("}")) {
			v = v.substring(1, v.length() - 1);
		}
		return v;
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getMemo() {
		return memo;
	}
}
