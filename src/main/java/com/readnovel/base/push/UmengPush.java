/*
 * Singleton that holds one push action set by init and turns a custom message's JSON into a
 * UmentPushActionBean for it. Missing fields become 0 or an empty string through the opt getters.
 * Malformed JSON throws JSONException to the caller, and when no action is set the message is
 * dropped.
 */
package com.readnovel.base.push;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

/**
 * 友盟推送：初始化时注册推送动作，收到的自定义消息（JSON：type、bookid、url、title、sorce）交给该动作处理。
 */
public class UmengPush {
	private static final UmengPush instance = new UmengPush();

	private IUmentPushAction pushAction;

	public static UmengPush getInstance() {
		return instance;
	}

	public void init(Context context, IUmentPushAction pushAction) {
		this.pushAction = pushAction;
	}

	/**
	 * 收到推送的自定义消息
	 */
	public void dealWithCustomMessage(Context context, String custom) throws JSONException {
		JSONObject json = new JSONObject(custom);
		UmentPushActionBean bean = new UmentPushActionBean();
		bean.setActionType(json.optInt("type"));
		bean.setBookId(json.optLong("bookid"));
		bean.setUrl(json.optString("url"));
		bean.setTitle(json.optString("title"));
		bean.setSorce(json.optString("sorce"));
		if (pushAction != null && pushAction.accept(bean.getActionType())) {
			pushAction.deal(context, bean);
		}
	}
}
