/*
 * Hosts a single web page opened from a push message or the author center; the base class loads
 * the page into the views this subclass binds. initIntent writes the source extra to the offline
 * user-action log after the parent has read its own extras. initView must assign mWebView, the
 * offline layout, the retry and back buttons and the progress dialog, because the parent then
 * works with those fields.
 */
package com.xs.cn.activitys;

import android.app.ProgressDialog;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvalio.readnovel.base.AbstractSingleWebViewActivity;
import com.dorvalio.readnovel.beans.WebView;
import com.dorvalio.readnovel.utils.OffLineLogUtils;
import com.readnovel.base.util.StringUtils;
import com.xs.webad.R;

/**
 * 单页浏览：推送或作者中心打开的网页，extra：url、title、sorce（来源，记入用户行为日志）。
 */
public class ReadingActivity extends AbstractSingleWebViewActivity {

	@Override
	protected void onCreateBefore() {
	}

	@Override
	protected void initIntent() {
		super.initIntent();
		String sorce = getIntent().getStringExtra("sorce");
		if (StringUtils.isNotBlank(sorce)) {
			// The record is wrapped as "," + source + "|", so source "push" is written as
			// ",push|"; a blank or missing source writes nothing.
			OffLineLogUtils.writeUserActionRecord("," + sorce + "|");
		}
	}

	@Override
	protected void initView() {
		setContentView(R.layout.reading);
		((TextView) findViewById(R.id.reading_title)).setText(title);
		mWebView = (WebView) findViewById(R.id.reading_webview);
		readingNetWorkLayout = (RelativeLayout) findViewById(R.id.reading_network_unvaliable);
		retryBtn = (Button) findViewById(R.id.reading_retry);
		backBtn = (Button) findViewById(R.id.reading_back);
		pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.reading_loading));
	}
}
