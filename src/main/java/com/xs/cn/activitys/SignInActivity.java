/*
 * Signs the current user in for the day each time the page opens, and shows the result and the
 * coin balance. signIn first fetches the user through UserHelper and sends a missing user to
 * login. It then checks the network, and only after that starts SignTask, whose onPostExecute
 * fills the two text views. The static isFromSign flag, set when the recharge center is opened,
 * makes onResume repeat the sign-in so the balance is refreshed.
 */
package com.xs.cn.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import com.dorvalio.readnovel.base.AbstractBaseActivity;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.task.FindUserTask;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.readnovel.base.common.NetType;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.NetUtils;
import com.xs.cn.http.HttpImpl;
import com.xs.webad.R;

/**
 * 每日签到：打开时为当前用户签到（服务器每天只给一次签到奖励），显示结果和阅读币余额。
 * 没有用户时去登录。
 */
public class SignInActivity extends AbstractBaseActivity {

	/** 充值中心打开过（余额可能变了），回到签到页时重新签到取余额 */
	public static boolean isFromSign = false;

	private TextView tv_result;
	private TextView tv_remain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sign_in);
		tv_result = (TextView) findViewById(R.id.sign_result);
		tv_remain = (TextView) findViewById(R.id.sign_remain);
		findViewById(R.id.sign_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Cleared because onCreate already signs in; a flag left over from before would otherwise
		// make the following onResume send a second request.
		isFromSign = false;
		signIn();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isFromSign) {
			// Reset before signing, so one visit to the recharge center triggers only one refresh.
			isFromSign = false;
			signIn();
		}
	}

	private void signIn() {
		UserHelper.getInstance().getUser(this, new FindUserTask.FindUserListener() {
			@Override
			public void callback(User user, String err) {
				// Without a user, the page starts login and closes itself; no request is sent.
				if (user == null) {
					CommonUtils.goToLogin(SignInActivity.this);
					finish();
				} else if (NetType.TYPE_NONE.equals(NetUtils.checkNet())) {
					tv_result.setText(R.string.network_err);
				} else {
					new SignTask(SignInActivity.this, user).execute();
				}
			}
		});
	}

	/** 签到：code "1" 成功，"2" 今天已签过 */
	private class SignTask extends EasyTask<Activity, Void, Void, JSONObject> {
		private final User user;

		SignTask(Activity caller, User user) {
			super(caller);
			this.user = user;
		}

		@Override
		public JSONObject doInBackground(Void... params) {
			return HttpImpl.userSign(caller, user.getUid(), user.getToken());
		}

		@Override
		public void onPostExecute(JSONObject result) {
			// A null result from a network failure and any code other than "1" or "2" both take
			// the error branch.
			String code = result == null ? null : result.optString("code");
			if ("1".equals(code)) {
				tv_result.setText(getString(R.string.signin_ok, result.optString("bonus")));
			} else if ("2".equals(code)) {
				tv_result.setText(R.string.signin_done);
			} else {
				tv_result.setText("");
				Toast.makeText(caller, R.string.sorryword, Toast.LENGTH_SHORT).show();
				// Returning here leaves the balance text untouched, because remain is only read
				// from a success or already-signed answer.
				return;
			}
			tv_remain.setText(getString(R.string.signin_remain, result.optString("remain")));
		}
	}
}
