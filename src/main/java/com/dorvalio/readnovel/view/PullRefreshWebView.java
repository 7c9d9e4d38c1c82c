/*
 * Wraps a WebView in the pull-to-refresh container so that pulling down reloads the current page.
 * The refresh listener starts the reload, and the chrome client ends the refresh indicator once
 * page progress reaches 100. A pull is allowed only while the page is scrolled to its top.
 */
package com.dorvalio.readnovel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;

import com.dorvalio.readnovel.beans.WebView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * 可下拉刷新的网页：下拉时重新加载当前页，加载完成后收起。
 */
public class PullRefreshWebView extends PullToRefreshBase<WebView> {

	public PullRefreshWebView(Context context) {
		super(context);
		init();
	}

	public PullRefreshWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOnRefreshListener(new OnRefreshListener<WebView>() {
			@Override
			public void onRefresh(PullToRefreshBase<WebView> refreshView) {
				refreshView.getRefreshableView().reload();
			}
		});
		getRefreshableView().setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(android.webkit.WebView view, int newProgress) {
				// The isRefreshing check keeps ordinary page loads that no pull started from
				// calling onRefreshComplete.
				if (newProgress >= 100 && isRefreshing()) {
					onRefreshComplete();
				}
			}
		});
	}

	@Override
	protected WebView createRefreshableView(Context context, AttributeSet attrs) {
		return new WebView(context);
	}

	@Override
	protected boolean isReadyForPull() {
		return getRefreshableView().getScrollY() == 0;
	}
}
