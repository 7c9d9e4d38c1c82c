/*
 * Login screen. The button checks the input, shows a progress dialog and queues LoginRunnable on
 * the EasyTask pool, which reports back through the handler: what 1 is success, 2 is bad
 * credentials, anything else is failure. On success the entered password is stored, a login report
 * is queued, and MainActivity opens with the user-center id before this screen closes. Both the
 * title-bar and the on-page register buttons open phone registration and close this screen.
 */
package com.xs.cn.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalio.readnovel.base.AbstractBaseActivity;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.LocalStore;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.threads.LoginRunnable;
import com.dorvalio.readnovel.threads.SendLogRegInfoRunnable;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.StringUtils;
import com.readnovel.base.util.ViewUtils;
import com.xs.webad.R;

/**
 * 用户名（或手机号）加密码登录；登录成功后回到主界面的用户中心。
 */
public class LoginActivity extends AbstractBaseActivity {

	private EditText et_username;
	private EditText et_password;
	private Button bt_login;
	private ProgressDialog progress;
	/**
	 * Set on each click and read by the handler after a success, so it holds the password of the
	 * latest attempt.
	 */
	private String password;

	/**
	 * Handler() with no looper binds to the creating thread's looper, here the main thread, so
	 * LoginRunnable's messages are handled on the UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The dialog is dismissed first, whatever the outcome.
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
			switch (msg.what) {
			case 1:
				User user = UserHelper.getInstance().getUser();
				LocalStore.setUserPwd(LoginActivity.this, password);
				EasyTask.addTask(new SendLogRegInfoRunnable(LoginActivity.this,
						user.getUid(), user.getToken(), 2));
				Toast.makeText(LoginActivity.this, "登录成功！", Toast.LENGTH_SHORT)
						.show();
				Intent intent = new Intent(LoginActivity.this, MainActivity.class);
				// CLEAR_TOP removes the activities above an existing MainActivity from the stack;
				// the user-center id goes along as the "id" extra.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("id", R.id.main_usercenter);
				startActivity(intent);
				finish();
				break;
			case 2:
				Toast.makeText(LoginActivity.this, "用户名或密码错误！",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				Toast.makeText(LoginActivity.this, "登录失败，请检查网络后重试！",
						Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		setTopBar();
		et_username = (EditText) findViewById(R.id.et_username);
		et_password = (EditText) findViewById(R.id.et_password);
		bt_login = (Button) findViewById(R.id.bt_login);
		bt_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String username = et_username.getText().toString().trim();
				// Not trimmed, unlike the username, so spaces inside a password are kept; a
				// password of only spaces still fails the blank check.
				password = et_password.getText().toString();
				if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
					Toast.makeText(LoginActivity.this, "请输入用户名和密码！",
							Toast.LENGTH_SHORT).show();
					return;
				}
				progress = ViewUtils.progressLoading(LoginActivity.this, "正在登录...");
				EasyTask.addTask(new LoginRunnable(LoginActivity.this, handler,
						username, password));
			}
		});
		findViewById(R.id.bt_goregist).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToRegist();
			}
		});
	}

	private void setTopBar() {
		CommonUtils.setTitleWithBack(this, "登录");
		TextView regist = (TextView) findViewById(R.id.title_btn_right1);
		regist.setVisibility(View.VISIBLE);
		regist.setText("注册");
		regist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToRegist();
			}
		});
	}

	private void goToRegist() {
		startActivity(new Intent(this, PhoneNumberRegistActivity.class));
		finish();
	}
}
