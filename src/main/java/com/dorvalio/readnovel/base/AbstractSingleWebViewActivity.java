/*
 * Base screen that shows one web page whose url and title come from the launching intent. If
 * loading fails it falls back to a no-network layout with retry and back buttons. onCreate fixes
 * the call order, and subclasses must assign mWebView, pd, readingNetWorkLayout, retryBtn and
 * backBtn in initView because the later steps use them directly.
 */
package com.dorvalio.readnovel.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.dorvalio.readnovel.beans.WebView;
import com.dorvalio.readnovel.common.JavaScript;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.readnovel.base.util.StringUtils;
import com.readnovel.singlebook.DataCallBack;

/**
 * 单页浏览器抽象类
 * 
 */
public abstract class AbstractSingleWebViewActivity extends
		AbstractBaseActivity implements View.OnClickListener {

	protected String title;

	protected String url;

	// 等待框
	protected ProgressDialog pd;

	protected WebView mWebView;

	// 没网布局的根布局
	protected RelativeLayout readingNetWorkLayout;

	// 重试按钮
	protected Button retryBtn;
	// 返回按钮
	protected Button backBtn;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == backBtn.getId()) {
			finish();
		} else if (id == retryBtn.getId()) {
			loadData();
		}
	}

	protected void initIntent() {

		url = getIntent().getStringExtra("url");
		title = getIntent().getStringExtra("title");
	}

	protected abstract void initView();

	protected void initWebView(WebView webView) {
		mWebView.setProgressDialog(pd);
		// Pages call the JavaScript helpers through the global object named xs.
		mWebView
				.addJavascriptInterface(
						JavaScript.newInstance(AbstractSingleWebViewActivity.this, mWebView), "xs");

		// On a load error the page is swapped for the no-network layout, and tapping retry calls
		// loadData, which swaps it back.
		mWebView.setonReceiveErrorCallBack(new DataCallBack() {

			@Override
			public void callBack(Object object) {
				readingNetWorkLayout.setVisibility(View.VISIBLE);
				mWebView.setVisibility(View.GONE);
			}
		});

	}

	protected void loadData() {

		if (readingNetWorkLayout.isShown()) {
			readingNetWorkLayout.setVisibility(View.GONE);
		}
		if (StringUtils.isNotBlank(url)) {
			mWebView.setVisibility(View.VISIBLE);
		}

		// Public request arguments from CommonUtils are appended directly onto the stored url.
		mWebView.loadUrl(url + CommonUtils.getPublicArgs(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so the proxy and views do not exist yet at this point.
		onCreateBefore();
		super.onCreate(savedInstanceState);
		initIntent();
		initView();
		initWebView(mWebView);
		registerListener();

		loadData();
	}

	protected abstract void onCreateBefore();

	protected void registerListener() {
		retryBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);

	}
}
