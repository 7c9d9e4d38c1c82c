/*
 * Shows the current user's task index page in the custom WebView, built the same way as the
 * message page: an "xs" bridge, an error callback that reveals the network panel, and a URL loaded
 * once UserHelper returns the user. Here initView runs from onResume rather than onCreate. View
 * lookup, listener setup, user lookup and page load therefore repeat each time the activity
 * returns to the foreground, reloading with whatever user is current.
 */
package com.xs.cn.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dorvalio.readnovel.base.AbstractBaseActivity;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.JavaScript;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.task.FindUserTask;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.dorvalio.readnovel.utils.Util;
import com.readnovel.singlebook.DataCallBack;
import com.xs.webad.R;

public class UserCenterTask extends AbstractBaseActivity {

	private Button back_layout;
	private com.dorvalio.readnovel.beans.WebView mWebView;
	private RelativeLayout networkLayout;

	private void initView() {
		networkLayout = (RelativeLayout) findViewById(R.id.pc_network_unvaliable);
		mWebView = (com.dorvalio.readnovel.beans.WebView) this
				.findViewById(R.id.task_webview);
		back_layout = (Button) findViewById(R.id.back_layout);
		back_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mWebView.addJavascriptInterface(
				JavaScript.newInstance(this, mWebView), "xs");
		mWebView.setonReceiveErrorCallBack(new DataCallBack() {
			@Override
			public void callBack(Object msg) {
				// This is the only place in the class that changes the panel's visibility; nothing
				// here hides it again.
				getNetworkLayout().setVisibility(View.VISIBLE);
			}
		});
		String v = Util.getVersionCode();
		String ct = "android";
		String pt = this.getResources().getString(R.string.apptype);
		String srcid = this.getResources().getString(R.string.channel);
		UserHelper.getInstance().getUser(this, new FindUserTask.FindUserListener() {

			@Override
			public void callback(User user, String msg) {
				String base = "";
				if (user != null) {
					base = String.format(
							"https://opendata.novels.example/web/user.php?a=user_task_index&userid=%s&token=%s&v=%s&ct=%s&pt=%s&srcid=%s",
							user.getUid(), user.getToken(), v, ct, pt, srcid)
							+ CommonUtils.getPublicArgs(UserCenterTask.this);
				} else {
					// A null user yields empty userid and token, e.g.
					// ...a=user_task_index&userid=&token=&v=...
					base = String.format(
							"https://opendata.novels.example/web/user.php?a=user_task_index&userid=%s&token=%s&v=%s&ct=%s&pt=%s&srcid=%s",
							"", "", v, ct, pt, srcid)
							+ CommonUtils.getPublicArgs(UserCenterTask.this);
				}
				mWebView.loadUrl(base);
			}
		});

	}

	public RelativeLayout getNetworkLayout() {
		return this.networkLayout;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.usercenter_task);

	}

	@Override
	protected void onResume() {
		// Runs before super.onResume, so the views are bound and the load is requested before the
		// base class's resume logic.
		initView();
		super.onResume();
	}

}
