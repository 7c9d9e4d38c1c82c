/*
 * Balance screen. Each time it resumes with a network available, it starts RemainTask. The
 * background call asks the server for the balance of the given uid and token, and the result on
 * the main thread either fills the balance text or shows an apology toast.
 */
package com.xs.cn.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import com.dorvalio.readnovel.base.AbstractBaseActivity;
import com.readnovel.base.common.NetType;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.NetUtils;
import com.xs.cn.http.HttpImpl;
import com.xs.webad.R;

/**
 * 可用余额：向服务器查询用户（extra "UID"、"TOKEN"）的阅读币余额并显示。
 */
public class KeYongYuEActivity extends AbstractBaseActivity {

	private TextView tv_remain;
	private String uid;
	private String token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keyongyue);
		uid = getIntent().getStringExtra("UID");
		token = getIntent().getStringExtra("TOKEN");
		tv_remain = (TextView) findViewById(R.id.keyongyue_remain);
		findViewById(R.id.keyongyue_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs in onResume, not onCreate, so returning to the screen refreshes the balance; with
		// no network only a toast appears and the old text stays.
		if (NetType.TYPE_NONE.equals(NetUtils.checkNet())) {
			Toast.makeText(this, R.string.network_err, Toast.LENGTH_SHORT).show();
		} else {
			new RemainTask(this).execute();
		}
	}

	/** 查询余额；失败时提示 */
	private class RemainTask extends EasyTask<Activity, Void, Void, JSONObject> {

		RemainTask(Activity caller) {
			super(caller);
		}

		@Override
		public JSONObject doInBackground(Void... params) {
			return HttpImpl.getUserRemain(caller, uid, token);
		}

		@Override
		public void onPostExecute(JSONObject result) {
			// Success requires code "1"; a null reply, for example after an exception in the
			// background call, falls into the toast branch.
			if (result != null && "1".equals(result.optString("code"))) {
				tv_remain.setText(getString(R.string.keyongyue_unit, result.optString("remain")));
			} else {
				Toast.makeText(caller, R.string.sorryword, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
