/*
 * Runs one page of a keyword search through HttpImpl off the main thread, keeps the result in the
 * public list field and posts a message carrying this runnable to the handler.
 */
package com.dorvalio.readnovel.threads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.dorvalio.readnovel.beans.SearchResult;
import com.readnovel.base.util.LogUtils;
import com.xs.cn.activitys.SearchActivity;
import com.xs.cn.http.HttpImpl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SearchRunnable implements Runnable {
	public Handler handler;
	public Context ctx;
	public String word;
	public int page;
	public SearchResult list;

	public SearchRunnable(Context ctx, Handler handler,String word,int page) {
		this.handler = handler;
		this.ctx = ctx;
		try {
			// The word is stored GBK URL-encoded, ready for the request; if that charset were
			// unsupported, word would stay null.
			this.word = URLEncoder.encode(word, "gbk"); //链接请求编码转换
		} catch (UnsupportedEncodingException e) {
			LogUtils.error(e.getMessage(), e);
		}
		this.page = page;
	}

	@Override
	public void run() {
		
		// ctx is cast to Activity, so the caller must pass an Activity as the context.
		this.list = HttpImpl.seachList((Activity)ctx, this.word, this.page);

		// 2103 means no result. Page 1 (2101) is reported apart from later pages (2102). Each
		// message carries this runnable, so the handler can tell which request answered.
		if (list == null) {
			this.handler.sendMessage(this.handler.obtainMessage(SearchActivity.MSG_SEARCH_FAILED, this));
		} else if (page == 1) {
			this.handler.sendMessage(this.handler.obtainMessage(SearchActivity.MSG_SEARCH_RESULT_PAGE_1, this));
		} else {
			this.handler.sendMessage(this.handler.obtainMessage(SearchActivity.MSG_SEARCH_RESULT_PAGE_OTHER, this));
		}
	}

}
