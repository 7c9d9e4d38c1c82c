/*
 * Sends the bind or unbind request on whatever thread runs it. It maps the server's code to one of
 * BindMobileActivity's message constants and posts that through handler, so the activity reacts on
 * the handler's thread.
 */
package com.dorvalio.readnovel.threads;

import android.app.Activity;
import android.os.Handler;

import com.xs.cn.activitys.BindMobileActivity;
import com.xs.cn.http.HttpComm;

import org.json.JSONObject;

/**
 * 绑定或解绑手机号（a=user_bind_mobile）。服务器的code：1成功，2号码已绑定其他账号，3服务器繁忙，
 * 4验证码错误，其他为失败；依次发送消息0、2、3、4、1。没有响应时发送3。
 */
public class BindPhoneThread implements Runnable {

	private Activity act;
	private String url;
	private Handler handler;

	public BindPhoneThread(Activity act, String url, Handler handler) {
		this.act = act;
		this.url = url;
		this.handler = handler;
	}

	@Override
	public void run() {
		JSONObject json = HttpComm.sendJSONToServer(url);
		if (json == null) {
			// A missing response is reported as server busy, the same as code 3.
			handler.sendEmptyMessage(BindMobileActivity.MSG_BIND_SERVERBUSY);
			return;
		}
		String code = json.optString("code");
		if ("1".equals(code)) {
			handler.sendEmptyMessage(BindMobileActivity.MSG_BIND_SUCCESS);
		} else if ("2".equals(code)) {
			handler.sendEmptyMessage(BindMobileActivity.MSG_BIND_ALREADY);
		} else if ("3".equals(code)) {
			handler.sendEmptyMessage(BindMobileActivity.MSG_BIND_SERVERBUSY);
		} else if ("4".equals(code)) {
			handler.sendEmptyMessage(BindMobileActivity.MSG_BIND_AUTHWRONG);
		} else {
			// Any other code, including a missing one, counts as failure.
			handler.sendEmptyMessage(BindMobileActivity.MSG_BIND_FAILE);
		}
	}
}
