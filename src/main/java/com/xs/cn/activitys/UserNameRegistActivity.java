/*
 * Registers an account with a user name and password. regist validates the three fields and queues
 * a UserNameRegistRunnable with the registration URL; registerHandler receives the outcome. On
 * success the handler reloads the user through UserHelper, logs the registration, saves the login
 * status and may request the new-user coin gift. It then either closes, when opened with Tag
 * "readbook", or opens the success screen. The top-bar buttons switch to phone registration or to
 * login, each closing this page.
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
import com.dorvalio.readnovel.common.Constants;
import com.dorvalio.readnovel.common.LocalStore;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.task.FindUserTask;
import com.dorvalio.readnovel.task.PresentYDBTask;
import com.dorvalio.readnovel.threads.SendLogRegInfoRunnable;
import com.dorvalio.readnovel.threads.UserNameRegistRunnable;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.dorvalio.readnovel.utils.Util;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.ViewUtils;
import com.xs.webad.R;

import java.util.regex.Pattern;

/**
 * 用户名注册：用户名4-16位字母、数字或下划线并以字母开头，密码6-18位。注册成功后与手机号注册
 * 一样记录注册、领取新用户阅读币，再显示注册结果。
 */
public class UserNameRegistActivity extends AbstractBaseActivity {

	private EditText et_username;
	private EditText et_password;
	private EditText et_confirmpassword;
	private ProgressDialog progress;
	/**
	 * The "Tag" extra of the starting intent; "readbook" means finish and return to the caller
	 * instead of showing the result screen.
	 */
	private String intenttag;

	/**
	 * A letter followed by 3 to 15 letters, digits or underscores, giving 4 to 16 characters in
	 * all; "a123" passes, while "1abc" and "abc" fail.
	 */
	private Pattern usernamePattern = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]{3,15}$");
	private Pattern passwordPattern = Pattern.compile("^[0-9a-zA-Z-=/.+,]{6,18}$");

	private Handler registerHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
			// Any result other than 1 is reported as a taken name or network error, and the page
			// stays open for another try.
			if (msg.what != 1) {
				Toast.makeText(UserNameRegistActivity.this, "注册失败，用户名已被使用或网络异常！",
						Toast.LENGTH_SHORT).show();
				return;
			}
			UserHelper.getInstance().getUser(UserNameRegistActivity.this,
					new FindUserTask.FindUserListener() {

						@Override
						public void callback(User user, String errorCode) {
							// A missing user or uid ends the flow silently; the progress dialog
							// has already been dismissed above.
							if (user == null || user.getUid() == null) {
								return;
							}
							// Read from the field again because this callback runs after regist
							// has returned; the value goes to the result screen.
							String password = et_password.getText().toString();
							EasyTask.addTask(new SendLogRegInfoRunnable(
									UserNameRegistActivity.this, user.getUid(),
									user.getToken(), 1));
							CommonUtils.saveLoginStatus(UserNameRegistActivity.this,
									user.getUid(), Constants.LoginType.def);
							// The gift request is made only while LocalStore.getVisitsSuccessful
							// reports false.
							if (!LocalStore.getVisitsSuccessful(UserNameRegistActivity.this)) {
								new PresentYDBTask(
										UserNameRegistActivity.this,
										"http://opendata.bookhost.example/web/user.php?a=get_special_free_ydb&ct=%s&pt=%s&v=%s&srcid=%s&uid=%s&imei=%s&install_type=%s&sign=%s",
										user.getUid(),
										LocalStore.getNewUserWithPresentYDB(UserNameRegistActivity.this))
										.execute();
							}
							if ("readbook".equals(intenttag)) {
								finish();
							} else {
								Intent intent = new Intent(UserNameRegistActivity.this,
										SucceedForPhoneAndUserRegistActivity.class);
								intent.putExtra("username", user.getUsername());
								intent.putExtra("password", password);
								startActivity(intent);
								finish();
							}
						}
					});
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.username_regist);
		intenttag = getIntent().getStringExtra("Tag");
		setTopBar();
		et_username = (EditText) findViewById(R.id.et_username);
		et_password = (EditText) findViewById(R.id.et_password);
		et_confirmpassword = (EditText) findViewById(R.id.et_confirmpassword);
		findViewById(R.id.bt_regist).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				regist();
			}
		});
	}

	private void regist() {
		// Only the user name is trimmed; the password is validated exactly as typed.
		String username = et_username.getText().toString().trim();
		String password = et_password.getText().toString();
		if (!usernamePattern.matcher(username).matches()) {
			Toast.makeText(this, "用户名为4-16位字母、数字或下划线，以字母开头！",
					Toast.LENGTH_SHORT).show();
		} else if (!passwordPattern.matcher(password).matches()) {
			Toast.makeText(this, "请输入6-18位密码！", Toast.LENGTH_SHORT).show();
		} else if (!password.equals(et_confirmpassword.getText().toString())) {
			Toast.makeText(this, "两次密码输入不一致，请重新输入！", Toast.LENGTH_SHORT).show();
		} else {
			// The server receives the MD5 of the password rather than the text itself, followed by
			// the shared public arguments.
			String url = String.format(
					"http://opendata.bookhost.example/web/user.php?a=user_reg&username=%s&passwdhash=%s",
					username, Util.md5(password))
					+ CommonUtils.getPublicArgs(this);
			progress = ViewUtils.progressLoading(this, "正在注册中...");
			EasyTask.addTask(new UserNameRegistRunnable(this, url, registerHandler));
		}
	}

	private void setTopBar() {
		TextView title = (TextView) findViewById(R.id.title_tv);
		title.setText("用户名注册");
		// Back leads to phone-number registration rather than to the previous screen.
		Button back = (Button) findViewById(R.id.title_btn_left2);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserNameRegistActivity.this,
						PhoneNumberRegistActivity.class));
				finish();
			}
		});
		TextView login = (TextView) findViewById(R.id.title_btn_right1);
		login.setVisibility(View.VISIBLE);
		login.setText("登录");
		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(UserNameRegistActivity.this, LoginActivity.class));
				finish();
			}
		});
	}
}
