/*
 * Loads the user-centre profile for a uid and token on the calling thread and reports through the
 * handler. It sends 123 when there is no network or no reply, and 0 when code is not "1" or the
 * userinfo object is absent. Otherwise it sends 99 after userinfo holds a new bean, so the handler
 * can read the field then. On the other outcomes the field keeps whatever it held before.
 */
package com.dorvalio.readnovel.threads;

import android.app.Activity;
import android.os.Handler;

import com.dorvalio.readnovel.beans.UserCenterNewbean;
import com.readnovel.base.common.NetType;
import com.readnovel.base.util.NetUtils;
import com.xs.cn.http.HttpImpl;

import org.json.JSONObject;

/**
 * 取用户中心信息。成功时填好userinfo再发送99；服务器答失败发送0；无网络或无响应发送123。
 */
public class SyncUserInfoRunnable implements Runnable {

	public UserCenterNewbean userinfo;

	private Activity act;
	private Handler handler;
	private String uid;
	private String token;

	public SyncUserInfoRunnable(Activity act, Handler handler, String uid, String token) {
		this.act = act;
		this.handler = handler;
		this.uid = uid;
		this.token = token;
	}

	@Override
	public void run() {
		if (NetType.TYPE_NONE.equals(NetUtils.checkNet())) {
			handler.sendEmptyMessage(123);
			return;
		}
		JSONObject json = HttpImpl.getUserInfo(act, uid, token);
		if (json == null) {
			handler.sendEmptyMessage(123);
			return;
		}
		JSONObject info = json.optJSONObject("userinfo");
		if (!"1".equals(json.optString("code")) || info == null) {
			handler.sendEmptyMessage(0);
			return;
		}
		UserCenterNewbean bean = new UserCenterNewbean();
		bean.setUser_logo_path(info.optString("user_logo_path"));
		bean.setNickname(info.optString("nickname"));
		bean.setSex(info.optString("sex"));
		bean.setMobile(info.optString("mobile"));
		bean.setEmail(info.optString("email"));
		// Flag and count fields default to "0" when the server leaves them out, while text fields
		// such as nickname default to an empty string.
		bean.setIs_bind(info.optString("is_bind", "0"));
		bean.setMessage_count(info.optString("message_count", "0"));
		bean.setYuedubi_count(info.optString("yuedubi_count", "0"));
		bean.setQiandao(info.optString("qiandao", "0"));
		bean.setShow_assignment(info.optString("show_assignment", "0"));
		bean.setIs_baoyue(info.optString("is_baoyue", "0"));
		bean.setIs_author(info.optString("is_author", "0"));
		userinfo = bean;
		handler.sendEmptyMessage(99);
	}
}
