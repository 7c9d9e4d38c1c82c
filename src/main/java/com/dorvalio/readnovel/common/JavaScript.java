/*
 * Bridges a WebView page to the app. Methods exposed to JavaScript are not called on the UI
 * thread, so each one posts its UI work through runOnUiThread. openBook works for any page.
 * sendMonthTicket and close act only when the page was opened by a MonthTicketPageTask, whose
 * dialog they cancel.
 */
package com.dorvalio.readnovel.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dorvalio.readnovel.task.MonthTicketPageTask;
import com.dorvalio.readnovel.task.MonthTicketTask;
import com.xs.cn.activitys.Novel_sbxxy;

/**
 * 网页中的 "xs" 对象：页面通过它打开书籍详情、投月票、关闭所在的弹窗。
 */
public class JavaScript {

	private final Activity activity;
	/** 打开该页面的任务（如投月票弹窗），没有时为null */
	private final Object task;

	/**
	 * The page task is kept as a plain Object and type-checked at each call, so one class serves
	 * pages with or without a task.
	 */
	private JavaScript(Activity activity, WebView webView, Object task) {
		this.activity = activity;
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
				// The id travels inside a bundle extra named "newbook", not as a top-level intent
				// extra.
				bundle.putString("Articleid", articleId);
				intent.putExtra("newbook", bundle);
				activity.startActivity(intent);
			}
		});
	}

	/** 投月票页面：投 num 张月票，关闭投票弹窗 */
	@JavascriptInterface
	public void sendMonthTicket(final String num) {
		// Calls from a page opened without a month-ticket task are ignored silently.
		if (!(task instanceof MonthTicketPageTask)) {
			return;
		}
		final MonthTicketPageTask page = (MonthTicketPageTask) task;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				page.getDialog().cancel();
				// The dialog is cancelled before the vote task starts. num is passed on exactly as
				// the page sent it, without parsing.
				new MonthTicketTask(activity, page.getAId(), num, page.getUid(), page.getToken()).execute();
			}
		});
	}

	/** 关闭页面所在的弹窗 */
	@JavascriptInterface
	public void close() {
		// A page with no month-ticket task has no dialog to cancel, so the call does nothing.
		if (!(task instanceof MonthTicketPageTask)) {
			return;
		}
		final MonthTicketPageTask page = (MonthTicketPageTask) task;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				page.getDialog().cancel();
			}
		});
	}
}
