/*
 * Shows the current user's bonus page in a WebView. onCreate sets the layout, writes an action
 * record and calls initView. initView configures the WebView, wires the back button and exposes
 * the JavaScript bridge as "xs". It then asks UserHelper for the user and builds and loads the
 * page URL only inside that asynchronous callback. The WebViewClient keeps links on one host
 * inside the view and holds a progress dialog in pd across each page load.
 */
package com.xs.cn.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.dorvalio.readnovel.base.AbstractBaseActivity;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.JavaScript;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.task.FindUserTask;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.dorvalio.readnovel.utils.OffLineLogUtils;
import com.dorvalio.readnovel.utils.Util;
import com.readnovel.base.common.NetType;
import com.readnovel.base.util.NetUtils;
import com.readnovel.base.util.PhoneUtils;
import com.readnovel.base.util.ViewUtils;
import com.xs.webad.R;

public class UserCenterDashang extends AbstractBaseActivity {

	private Button back_layout;
	private WebView mWebView;
	/**
	 * Dialog for the page now loading; replaced on each page start and cancelled on finish, so at
	 * most one is referenced at a time.
	 */
	private ProgressDialog pd;

	private void initView() {
		mWebView = (WebView) this.findViewById(R.id.dashang_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		back_layout = (Button) findViewById(R.id.back_layout);
		back_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OffLineLogUtils.writeUserActionRecord(",2200" + "|");
				finish();
			}
		});

		// Without a network, serve cached pages
		if (NetType.TYPE_NONE.equals(NetUtils.checkNet())) {
			// Connectivity is read once here; the cache mode is not revisited if the network
			// changes while the page is open.
			mWebView.getSettings().setCacheMode(
					WebSettings.LOAD_CACHE_ELSE_NETWORK);
		} else {
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}

		// Registered before any loadUrl call, so scripts on the first page already see the bridge
		// under the name xs.
		mWebView.addJavascriptInterface(
				JavaScript.newInstance(this, mWebView), "xs");

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				if (pd != null)
					pd.cancel();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// A new navigation or redirect can start before the last page finished; cancelling
				// first keeps the old dialog from staying on screen once pd is overwritten.
				if (pd != null)
					pd.cancel();
				pd = ViewUtils.progressLoading(UserCenterDashang.this);

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 站外链接交给浏览器打开，不在带 xs 接口的网页里加载
				if (!"opendata.novels.example".equals(Uri.parse(url).getHost())) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
				view.loadUrl(url);
				// 如果不需要其他对点击链接事件的处理返回true，否则返回false
				return true;
			}
		});

		String v = Util.getVersionCode();
		String ct = "android";
		String pt = this.getResources().getString(R.string.apptype);
		String srcid = this.getResources().getString(R.string.channel);
		PhoneUtils.getPhoneImei(UserCenterDashang.this);

		UserHelper.getInstance().getUser(this, new FindUserTask.FindUserListener() {

			@Override
			public void callback(User user, String msg) {
				String base = "";
				if (user != null) {
					base = String.format(
							"https://opendata.novels.example/web/user.php?a=user_bonus&uid=%s&token=%s&v=%s&ct=%s&pt=%s&srcid=%s",
							user.getUid(), user.getToken(), v, ct, pt, srcid)
							+ CommonUtils.getPublicArgs(UserCenterDashang.this);
				} else {
					// With no user, uid and token are formatted as empty strings, so the page
					// still loads, e.g. ...a=user_bonus&uid=&token=&v=...
					base = String.format(
							"https://opendata.novels.example/web/user.php?a=user_bonus&uid=%s&token=%s&v=%s&ct=%s&pt=%s&srcid=%s",
							"", "", v, ct, pt, srcid)
							+ CommonUtils.getPublicArgs(UserCenterDashang.this);
				}
				mWebView.loadUrl(base);
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usercenter_dashang);
		OffLineLogUtils.writeUserActionRecord(",22" + "|");
		initView();
	}
}
