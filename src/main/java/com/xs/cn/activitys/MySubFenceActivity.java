/*
 * Shows the user's volumes page (我的分册) in a WebView and falls back to an error panel when loading
 * fails. onCreate binds the views, registers a JavaScript object named "xs" and an error callback,
 * then calls loadData. loadData shows the WebView and asks UserHelper for the current user; the
 * URL, which also carries the device IMEI, is built and loaded only in that asynchronous callback.
 * An error hides the WebView and shows the panel, whose retry button calls loadData again.
 */
package com.xs.cn.activitys;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvalio.readnovel.base.AbstractBaseFragmentActivity;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.beans.WebView;
import com.dorvalio.readnovel.common.JavaScript;
import com.dorvalio.readnovel.common.PhoneInfo;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.task.FindUserTask;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.dorvalio.readnovel.utils.OffLineLogUtils;
import com.readnovel.base.util.PhoneUtils;
import com.readnovel.singlebook.DataCallBack;
import com.xs.webad.R;

/**
 * 我的分册
 */
public class MySubFenceActivity extends AbstractBaseFragmentActivity {

	private WebView mWebView;
	private ProgressDialog pd;
	private RelativeLayout networkLayout;
	private Button retryBtn;
	private TextView tv_name;

	private void loadData() {
		if (networkLayout.isShown()) {
			networkLayout.setVisibility(View.GONE);
		}

		mWebView.setVisibility(View.VISIBLE);

		final int version = new PhoneInfo(this).getCurrentVersion();
		final String apptype=getResources().getString(R.string.apptype);
		final String channel = getResources().getString(R.string.channel);
		
		// The IMEI is read on each load, before the user lookup, and captured as a final for the
		// callback.
		final String imei=PhoneUtils.getPhoneImei(this);

		UserHelper.getInstance().getUser(this, new FindUserTask.FindUserListener() {

			@Override
			public void callback(User u, String err) {
				String url = "https://opendata.bookservice.example/web/user.php?a=my_fence&uid=%s&token=%s&pt=%s&ct=%s&v=%s&srcid=%s&imei=%s";

				// Arguments must follow the placeholder order uid, token, pt, ct, v, srcid, imei;
				// with no user the first two are empty strings, and err is never used.
				if (u == null)
					url = String.format(url, "", "", apptype, "android", version, channel, imei)
							+ CommonUtils.getPublicArgs(MySubFenceActivity.this);
				else {
					url = String.format(url, u.getUid(), u.getToken(),
							apptype, "android", version, channel,imei);
					url += CommonUtils.getPublicArgs(MySubFenceActivity.this);
				}
				mWebView.loadUrl(url);
			}
		});
	}

	public void goBack(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OffLineLogUtils.writeUserActionRecord(",21|");
		setContentView(R.layout.my_sub_vip);

		mWebView = (WebView) findViewById(R.id.my_sub_vip_webview);
		networkLayout = (RelativeLayout) findViewById(R.id.my_sub_vip_network_unvaliable);
		retryBtn = (Button) findViewById(R.id.vip_retry);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_name.setText("我的分册");
		mWebView.addJavascriptInterface(JavaScript.newInstance(this, mWebView),
				"xs");

		mWebView.setonReceiveErrorCallBack(new DataCallBack() {

			@Override
			public void callBack(Object v) {
				mWebView.setVisibility(View.GONE);
				networkLayout.setVisibility(View.VISIBLE);
				// Each error sets a fresh listener, replacing the previous one, so one tap
				// triggers exactly one reload.
				retryBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						loadData();
					}
				});
			}

		});
		loadData();
	}

	public void retry(View v) {
		loadData();
	}
}
