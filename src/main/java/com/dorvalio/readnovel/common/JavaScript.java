package com.dorvalio.readnovel.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.xs.cn.activitys.Novel_sbxxy;

/**
 * 网页中的 "xs" 对象：页面通过它打开书籍详情等应用内页面。
 */
public class JavaScript {

	private final Activity activity;
	private final WebView webView;
	/** 打开该页面的任务（如投月票弹窗），没有时为null */
	private final Object task;

	private JavaScript(Activity activity, WebView webView, Object task) {
		this.activity = activity;
		this.webView = webView;
		this.task = task;
	}

	public static JavaScript newInstance(Activity activity, WebView webView) {
		return new JavaScript(activity, webView, null);
	}

	public static JavaScript newInstance(Activity activity, WebView webView, Object task) {
		return new JavaScript(activity, webView, task);
	}

	/** 打开书籍详情页 */
	@JavascriptInterface
	public void openBook(final String articleId) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(activity, Novel_sbxxy.class);
				Bundle bundle = new Bundle();
				bundle.putString("Articleid", articleId);
				intent.putExtra("newbook", bundle);
				activity.startActivity(intent);
			}
		});
	}
}
