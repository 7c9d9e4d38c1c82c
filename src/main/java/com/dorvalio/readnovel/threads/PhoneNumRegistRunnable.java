/*
 * Submits a phone-number registration request to url on a background thread and reports the
 * outcome to the registration screen through its handler. A successful reply is turned into a User
 * and stored as the logged-in user before the success message goes out.
 */
package com.dorvalio.readnovel.threads;

import android.content.Context;
import android.os.Handler;

import com.prilelor.core.api.ApiHandler;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.Constants;
import com.dorvalio.readnovel.common.JsonToBean;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.xs.cn.activitys.PhoneNumberRegistActivity;
import com.xs.cn.http.HttpComm;

import org.json.JSONObject;

public class PhoneNumRegistRunnable implements Runnable {

	private Context context;
	private String url;
	private Handler handler;

	public PhoneNumRegistRunnable(Context context, String url, Handler handler) {
		this.handler = handler;
		this.context = context;
		this.url = url;
	}

	@Override
	public void run() {
		JSONObject json = HttpComm.sendJSONToServer(url);

		if (json == null) {
			// No reply is reported as a registration failure.
			handler.sendEmptyMessage(PhoneNumberRegistActivity.MSG_REGISTERED_FAIL);
		} else {
			User user = JsonToBean.JsonToUser(json);
			String code = user.getCode();
			// Code "1" saves the login status, then the user info through ApiHandler with an empty
			// third argument, then the UserHelper user, all before the success message is sent.
			if (code.equals("1")) {
				CommonUtils.saveLoginStatus(context, user.getUid(), Constants.LoginType.def);
				ApiHandler.saveUserInfo(context, user.getUid(), "");
				UserHelper.getInstance().setUser(user);
				handler.sendEmptyMessage(PhoneNumberRegistActivity.MSG_REGISTERED_SUCCESS);
			} else if (code.equals("7")) {
				handler.sendEmptyMessage(PhoneNumberRegistActivity.MSG_PHONENUM_HASBEEN_REGISTERED);
			} else if (code.equals("8")) {
				handler.sendEmptyMessage(PhoneNumberRegistActivity.MSG_REGISTERED_VERCODE_WRONG);
			} else if (code.equals("4")) {
				handler.sendEmptyMessage(PhoneNumberRegistActivity.MSG_REGISTERED_WRONGNUM);
			} else {
				handler.sendEmptyMessage(PhoneNumberRegistActivity.MSG_REGISTERED_FAIL);
			}
		}

	}

}
