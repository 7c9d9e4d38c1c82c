/*
 * Stand-in for the Weibo sign-in SDK, which can't be had here: no Weibo client or service is
 * reachable, so authorize() answers through the listener's onWeiboException at once.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
	public SsoHandler(Activity activity, AuthInfo authInfo) {
	}

	public void authorize(WeiboAuthListener listener) {
		// Fails at once, where the real SDK opens Weibo sign-in.
		listener.onWeiboException(new WeiboException("微博登录服务不可用"));
	}
}
