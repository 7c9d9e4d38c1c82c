/*
 * Submits a profile change on the calling thread and maps the result to one handler message. It
 * sends 123 without network (before any request) and 123 for a null reply, 1 for code "1", and 2
 * for any other code.
 */
package com.dorvalio.readnovel.threads;

import android.app.Activity;
import android.os.Handler;

import com.readnovel.base.common.NetType;
import com.readnovel.base.util.NetUtils;
import com.xs.cn.http.HttpImpl;

import org.json.JSONObject;

/**
 * 修改个人资料：邮箱、密码（md5）、昵称、性别，空串表示该项不改。
 * 成功发送1，服务器答失败发送2，无网络或无响应发送123。
 */
public class UpdateInfoRunnable implements Runnable {

	private Activity act;
	private Handler handler;
	private String uid;
	private String token;
	private String email;
	/**
	 * Passed to the server as given; the caller must supply the hash.
	 */
	private String passwdhash;
	private String nickname;
	private String sex;

	public UpdateInfoRunnable(Activity act, Handler handler, String uid, String token,
			String email, String passwdhash, String nickname, String sex) {
		this.act = act;
		this.handler = handler;
		this.uid = uid;
		this.token = token;
		this.email = email;
		this.passwdhash = passwdhash;
		this.nickname = nickname;
		this.sex = sex;
	}

	@Override
	public void run() {
		if (NetType.TYPE_NONE.equals(NetUtils.checkNet())) {
			handler.sendEmptyMessage(123);
			return;
		}
		JSONObject json = HttpImpl.updateUserInfo(act, uid, token, email, passwdhash,
				nickname, sex);
		if (json == null) {
			handler.sendEmptyMessage(123);
		} else if ("1".equals(json.optString("code"))) {
			handler.sendEmptyMessage(1);
		} else {
			handler.sendEmptyMessage(2);
		}
	}
}
