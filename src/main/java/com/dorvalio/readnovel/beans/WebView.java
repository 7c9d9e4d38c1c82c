/*
 * WebView subclass that every constructor sets up through init: JavaScript, script-opened windows
 * and DOM storage are enabled, and every link loads in this same view. When enabled and the
 * context is a running Activity, a progress dialog shows while a page loads and closes when it
 * finishes. A load error closes the dialog and hands its description to the error callback.
 */
package com.dorvalio.readnovel.beans;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.readnovel.singlebook.DataCallBack;

/**
 * 应用内网页：开启JavaScript，页面在本控件内打开；加载时可显示进度框，加载出错时回调。
 */
public class WebView extends android.webkit.WebView {

	private ProgressDialog progressDialog;
	/**
	 * Off by default, so no dialog appears until setShowProcessDialog(true).
	 */
	private boolean showProcessDialog = false;
	private DataCallBack onReceiveErrorCallBack;

	public WebView(Context context) {
		super(context);
		init();
	}

	public WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public WebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
		init();
	}

	private void init() {
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDomStorageEnabled(true);
		setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
				// Returning true after loading here keeps every link inside this view instead of
				// handing it to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Called on every page start, including redirects; showDialog does nothing while
				// the dialog is already up.
				showDialog();
			}

			@Override
			public void onPageFinished(android.webkit.WebView view, String url) {
				super.onPageFinished(view, url);
				dismissDialog();
			}

			@Override
			public void onReceivedError(android.webkit.WebView view, int errorCode,
					String description, String failingUrl) {
				// The dialog is closed before the callback, so it does not stay on top of whatever
				// the callback shows.
				dismissDialog();
				if (onReceiveErrorCallBack != null) {
					onReceiveErrorCallBack.callBack(description);
				}
			}
		});
	}

	private void showDialog() {
		// A dialog needs an Activity window, and one that is finishing cannot show it, so both
		// cases skip it.
		if (!showProcessDialog || !(getContext() instanceof Activity)
				|| ((Activity) getContext()).isFinishing()) {
			return;
		}
		// Created once and reused; a dialog given through setProgressDialog is used instead.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getContext());
			progressDialog.setMessage("正在加载...");
		}
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	private void dismissDialog() {
		// No check of showProcessDialog here, so a dialog passed to setProgressDialog is closed
		// when a page finishes even with the flag off.
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
				// 窗口已关闭
			}
		}
	}

	/** 加载时使用的进度框（可为已显示的进度框，页面加载完即关闭） */
	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	/** 是否在页面加载时显示进度框 */
	public void setShowProcessDialog(boolean showProcessDialog) {
		this.showProcessDialog = showProcessDialog;
	}

	/** 页面加载出错（如没有网络）时的回调 */
	public void setonReceiveErrorCallBack(DataCallBack callBack) {
		this.onReceiveErrorCallBack = callBack;
	}
}
