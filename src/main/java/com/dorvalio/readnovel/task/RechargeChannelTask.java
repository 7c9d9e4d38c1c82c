/*
 * Loads recharge channels for a payment screen. onPreExecute hides the channel buttons and shows a
 * waiting dialog. doInBackground fetches the server's map and reindexes it. onPostExecute closes
 * the dialog and then either warns of a network error or hands the map to callBack.
 */
package com.dorvalio.readnovel.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.ViewUtils;
import com.readnovel.singlebook.DataCallBack;
import com.xs.cn.http.HttpImpl;
import com.xs.webad.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 取充值渠道：服务器回答 {序号: "名称[,url[,默认标记]]"}，按序号排好，编成 0..n-1
 * （最多按钮个数个）交给回调；取的时候渠道按钮都先藏起来，取不到时提示网络错误。
 */
public class RechargeChannelTask extends EasyTask<Activity, Void, Void, Map<Integer, String>> {
	private ProgressDialog pd;
	private List<Button> buttons;
	private DataCallBack<Map<Integer, String>> callBack;

	/**
	 * @param pd 取渠道时显示的等待框，为null时自己显示一个
	 */
	public RechargeChannelTask(Activity caller, ProgressDialog pd, List<Button> buttons,
			DataCallBack<Map<Integer, String>> callBack) {
		super(caller);
		this.pd = pd;
		this.buttons = buttons;
		this.callBack = callBack;
	}

	@Override
	public void onPreExecute() {
		for (Button btn : buttons) {
			btn.setVisibility(View.GONE);
		}
		if (pd == null) {
			// A dialog created here is dismissed in onPostExecute, just like one passed in.
			pd = ViewUtils.progressLoading(caller, "正在获取充值方式...");
		} else if (!pd.isShowing()) {
			pd.show();
		}
	}

	@Override
	public Map<Integer, String> doInBackground(Void... params) {
		JSONObject json = HttpImpl.rechargeChannel(caller);
		if (json == null) {
			return null;
		}
		List<Integer> keys = new ArrayList<Integer>();
		Iterator<String> it = json.keys();
		while (it.hasNext()) {
			// Keys must be numeric; they are parsed so that the sort is numeric.
			keys.add(Integer.valueOf(it.next()));
		}
		// Example: keys "10", "3" and "1" sort as 1, 3, 10, whereas string order would put "10"
		// before "3". The map then becomes 0 for key 1, 1 for key 3 and 2 for key 10.
		Collections.sort(keys);
		Map<Integer, String> channels = new HashMap<Integer, String>();
		// Channels beyond the number of buttons are dropped.
		for (int i = 0; i < keys.size() && i < buttons.size(); i++) {
			channels.put(i, json.optString(String.valueOf(keys.get(i))));
		}
		return channels;
	}

	@Override
	public void onPostExecute(Map<Integer, String> result) {
		// pd is never null here, because onPreExecute always sets one.
		if (pd.isShowing()) {
			pd.dismiss();
		}
		// The dialog is closed first so it does not outlive a finishing activity; nothing else
		// touches the UI then.
		if (caller.isFinishing()) {
			return;
		}
		if (result == null) {
			Toast.makeText(caller, caller.getString(R.string.net_err_need_check_msg), Toast.LENGTH_SHORT).show();
			return;
		}
		// The buttons stay hidden unless the callback shows them.
		callBack.callBack(result);
	}
}
