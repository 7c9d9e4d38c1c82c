/*
 * Fetches one page of comments for an article and fills a fresh ShupingInfo with the total and the
 * list. It stores that object in spif before notifying the handler, so the handler can read spif
 * once the message arrives. The message is 1 for page 1 and 2 for later pages. When there is no
 * reply, a toast is shown on the UI thread and the page comes back empty with total 0.
 */
package com.dorvalio.readnovel.threads;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dorvalio.readnovel.beans.Shuping_maininfo;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.readnovel.base.util.ViewUtils;
import com.xs.cn.http.HttpComm;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 取一页书评：结果放在spif中，第一页发消息1，以后各页发消息2；
 * 已是最后一页时隐藏"更多评论"按钮，取不到时提示网络错误并当作没有书评。
 */
public class ShupingRunnable implements Runnable {

	/** 一页书评及书评总数 */
	public static class ShupingInfo {
		private final ArrayList<Shuping_maininfo> list = new ArrayList<Shuping_maininfo>();
		/**
		 * Stays 0 when the reply is missing or has no total.
		 */
		private int total;

		public ArrayList<Shuping_maininfo> getSPlist() {
			return list;
		}
	}

	private final Activity activity;
	private final Handler handler;
	private final String aid;
	private final int page;
	private final int size;
	private final Button moreBtn;
	/**
	 * Replaced by a new object on every run, so it is never null after run returns.
	 */
	public ShupingInfo spif;

	public ShupingRunnable(Activity activity, Handler handler, String aid, int page, int size, Button moreBtn) {
		this.activity = activity;
		this.handler = handler;
		this.aid = aid;
		this.page = page;
		this.size = size;
		this.moreBtn = moreBtn;
	}

	@Override
	public void run() {
		String url = "http://opendata.bookstore.example/web/store.php?a=comment_list&articleid=" + aid
				+ "&page=" + page + "&size=" + size + CommonUtils.getPublicArgs(activity);
		JSONObject json = HttpComm.sendJSONToServer(url);
		ShupingInfo info = new ShupingInfo();
		if (json == null) {
			ViewUtils.toastOnUI(activity, "网络不给力，请稍后再试", Toast.LENGTH_SHORT);
		} else {
			info.total = json.optInt("total");
			JSONArray array = json.optJSONArray("list");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject obj = array.optJSONObject(i);
				Shuping_maininfo sp = new Shuping_maininfo();
				sp.setUsername(obj.optString("username"));
				sp.setContent(obj.optString("content"));
				sp.setTime(obj.optString("time"));
				info.list.add(sp);
			}
		}
		spif = info;
		// Hides the more button when the request failed or the pages so far cover the total. For
		// example, page 3 of size 10 covers 30 comments, so a total of 30 hides it and a total of
		// 31 keeps it.
		if (moreBtn != null && (json == null || page * size >= info.total)) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					moreBtn.setVisibility(View.GONE);
				}
			});
		}
		handler.sendEmptyMessage(page == 1 ? 1 : 2);
	}
}
