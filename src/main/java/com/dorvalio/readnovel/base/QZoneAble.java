/*
 * Base activity with three third-party login entry points, for QQ, WeChat and Weibo, each starting
 * that SDK's authorization with app ids read from string resources. Every outcome is reported only
 * by a short toast; even a completed QQ or Weibo authorization just tells the user to log in with
 * a site account. The WeChat path only sends the auth request, and no reply to it is handled here.
 * The Tencent instance is kept between calls, while the WeChat API and the Weibo handler are
 * created anew on each call.
 */
package com.dorvalio.readnovel.base;

import android.os.Bundle;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.xs.webad.R;

/**
 * 可以用QQ、微信、微博账号登录的页面的基类（由CommonUtils.loginForQQ等调用）。
 * 第三方授权完成后本应用还没有对应的账号登录接口，只提示用户改用本站账号。
 */
public abstract class QZoneAble extends AbstractBaseActivity {

	/**
	 * Created on the first loginQQ call and reused afterwards.
	 */
	private Tencent tencent;

	public void loginQQ() {
		if (tencent == null) {
			tencent = Tencent.createInstance(getString(R.string.qq_app_id),
					getApplicationContext());
		}
		tencent.login(this, "all", new IUiListener() {

			@Override
			public void onComplete(Object response) {
				showToast("暂不支持QQ账号登录，请使用本站账号！");
			}

			@Override
			public void onError(UiError error) {
				showToast("QQ登录失败：" + error.errorMessage);
			}

			@Override
			public void onCancel() {
				showToast("QQ登录已取消");
			}
		});
	}

	public void loginWeichat() {
		IWXAPI api = WXAPIFactory.createWXAPI(this,
				getString(R.string.weixin_app_id), true);
		// Stops before registering or sending when the WeChat app is absent.
		if (!api.isWXAppInstalled()) {
			showToast("请先安装微信客户端！");
			return;
		}
		// The app is registered before the request is sent.
		api.registerApp(getString(R.string.weixin_app_id));
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "readnovel";
		// A false result means the request could not be handed to WeChat.
		if (!api.sendReq(req)) {
			showToast("微信登录失败，请稍后重试！");
		}
	}

	public void loginSina() {
		AuthInfo info = new AuthInfo(this, getString(R.string.sina_app_key),
				getString(R.string.sina_redirect_url), "all");
		new SsoHandler(this, info).authorize(new WeiboAuthListener() {

			@Override
			public void onComplete(Bundle values) {
				showToast("暂不支持微博账号登录，请使用本站账号！");
			}

			@Override
			public void onWeiboException(WeiboException e) {
				showToast("微博登录失败：" + e.getMessage());
			}

			@Override
			public void onCancel() {
				showToast("微博登录已取消");
			}
		});
	}

	/**
	 * Uses this activity as the toast's context.
	 */
	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
