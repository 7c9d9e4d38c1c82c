/*
 * Requests a phone verification code from url on a background thread and turns the server's reply
 * into exactly one message for the registration screen's handler.
 */
package com.dorvalio.readnovel.threads;

import android.app.Activity;
import android.os.Handler;

import com.xs.cn.activitys.PhoneNumberRegistActivity;
import com.xs.cn.http.HttpComm;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVerificationCodeThread implements Runnable {

	private Activity act;
	private Handler handler;
	private String url;
	private String code;

	public GetVerificationCodeThread(Activity act, String url, Handler handler) {
		this.act = act;
		this.handler = handler;
		this.url = url;
	}

	@Override
	public void run() {

		JSONObject json = HttpComm.sendJSONToServer(url);
		// No JSON reply is reported as a failure.
		if (json == null) {
			handler.sendEmptyMessage(PhoneNumberRegistActivity.MSG_GETVERCODE_FAIL);
		} else {

			if (!json.isNull("code")) {

				try {
					// A missing or unreadable code field leaves code null, which falls through to
					// the fail message below.
					code = json.getString("code");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Server codes 1, 7, 5 and 6 each map to their own message; any other value counts as
			// a failure.
			if ("1".equals(code)) {
				handler.sendEmptyMessage(PhoneNumberRegistActivity.MSG_GETVERCODE_SUCCESS);
			} else if ("7".equals(code)) {
				handler.sendEmptyMessage(PhoneNumberRegistActivity.MSG_PHONENUM_HASBEEN_REGISTERED);
			} else if ("5".equals(code)) {
				handler.sendEmptyMessage(PhoneNumberRegistActivity.MSG_PHONENUM_REGISTERED_LIMIT);
			} else if ("6".equals(code)) {
				handler.sendEmptyMessage(PhoneNumberRegistActivity.MSG_GETVERCODE_NUMBINDALREADAY);
			} else {
				handler.sendEmptyMessage(PhoneNumberRegistActivity.MSG_GETVERCODE_FAIL);
			}
		}
	}

}
