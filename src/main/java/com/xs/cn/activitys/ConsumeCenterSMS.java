/*
 * WebView for the SMS top-up page: loadUrl(Activity, String) exposes a JavaScript bridge named
 * "xs", then appends the uid, token, client type, app type, version code and channel as query
 * parameters.
 */
package com.xs.cn.activitys;

import android.app.Activity;

import com.dorvalio.readnovel.beans.WebView;
import com.dorvalio.readnovel.common.JavaScript;
import com.dorvalio.readnovel.common.PhoneInfo;
import com.xs.webad.R;

/**
 * 充值中心的短信充值：服务器给的短信充值页面，带上用户与客户端参数，页面可用 "xs" 对象。
 */
public class ConsumeCenterSMS extends WebView {
	private final String uid;
	private final String token;

	public ConsumeCenterSMS(Activity activity, String uid, String token) {
		super(activity);
		this.uid = uid;
		this.token = token;
	}

	/** 打开短信充值页面 url（已带 "?"） */
	public void loadUrl(Activity activity, String url) {
		// The bridge is added before the load so the page can use it as soon as its scripts run.
		addJavascriptInterface(JavaScript.newInstance(activity, this), "xs");
		String apptype = activity.getString(R.string.apptype);
		String channel = activity.getString(R.string.channel);
		int version = new PhoneInfo(activity).getCurrentVersion();
		loadUrl(url + "&uid=" + uid + "&token=" + token + "&ct=android&pt=" + apptype + "&v=" + version
				+ "&srcid=" + channel);
	}
}
