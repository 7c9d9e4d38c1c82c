/*
 * Logs in on the calling thread and reports the outcome through the handler. The password is sent
 * as its md5 hash, the JSON reply is turned into a User, and the user's code picks the message.
 * Only on code "1" are the login status, the uid and the user stored, and this happens before
 * message 1 is sent. A handler reacting to 1 therefore already finds the user in UserHelper.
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
import com.dorvalio.readnovel.utils.Util;
import com.xs.cn.http.HttpImpl;

import org.json.JSONObject;

/**
 * 用户名（或手机号）和密码登录。成功时保存登录状态和用户后发送1；用户名或密码错误发送2；
 * 无响应或其他失败发送0。
 */
public class LoginRunnable implements Runnable {

	private Context context;
	private Handler handler;
	private String username;
	private String password;

	public LoginRunnable(Context context, Handler handler, String username, String password) {
		this.context = context;
		this.handler = handler;
		this.username = username;
		this.password = password;
	}

	@Override
	public void run() {
		JSONObject json = HttpImpl.login(context, username, Util.md5(password));
		if (json == null) {
			handler.sendEmptyMessage(0);
			return;
		}
		User user = JsonToBean.JsonToUser(json);
		if ("1".equals(user.getCode())) {
			// The plain password is kept on the User object, while the request itself carried its
			// hash.
			user.setPassword(password);
			CommonUtils.saveLoginStatus(context, user.getUid(), Constants.LoginType.def);
			ApiHandler.saveUserInfo(context, user.getUid(), "");
			UserHelper.getInstance().setUser(user);
			handler.sendEmptyMessage(1);
		} else if ("2".equals(user.getCode())) {
			handler.sendEmptyMessage(2);
		} else {
			handler.sendEmptyMessage(0);
		}
	}
}
