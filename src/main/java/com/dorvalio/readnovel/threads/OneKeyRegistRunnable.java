/*
 * Performs a one-key registration through HttpImpl on a background thread, stores the user as
 * logged in when the server accepts it, and reports the result to the handler as a numeric
 * message.
 */
package com.dorvalio.readnovel.threads;

import android.content.Context;
import android.os.Handler;

import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.Constants;
import com.dorvalio.readnovel.common.JsonToBean;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.readnovel.base.util.StringUtils;
import com.xs.cn.http.HttpImpl;

import org.json.JSONObject;

public class OneKeyRegistRunnable implements Runnable {

	private Context context;
	private Handler handler;

	public OneKeyRegistRunnable(Context context, Handler handler) {
		this.handler = handler;
		this.context = context;
	}

	@Override
	public void run() {
		JSONObject json = HttpImpl.oneKeyRegist(context);
		if (json == null) {
			// No reply gives message 100.
			handler.sendEmptyMessage(100);
		} else {
			User user = JsonToBean.JsonToUser(json);
			String code = user.getCode();
			// Code "1" logs the user in: the user is set on UserHelper and the login status saved
			// before 101 is sent, so the handler already sees the stored user.
			if (StringUtils.isNotBlank(code) && code.equals("1")) {
				UserHelper.getInstance().setUser(user);
				CommonUtils.saveLoginStatus(context, user.getUid(), Constants.LoginType.def);
				handler.sendEmptyMessage(101);
			} else if ("2".equals(code)) {
				handler.sendEmptyMessage(102);
			} else if ("3".equals(code)) {
				handler.sendEmptyMessage(103);
			} else if ("4".equals(code)) {
				handler.sendEmptyMessage(104);
			}
		}

	}

}
