/*
 * Changes the account password. The save button requires a logged-in user, a password of 6 to 18
 * allowed characters and a matching confirmation. It then queues an UpdateInfoRunnable carrying
 * only the MD5 of the new password. The plain password is kept in a field, so the handler can
 * store it locally once the server reports success.
 */
package com.xs.cn.activitys;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dorvalio.readnovel.base.AbstractBaseActivity;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.LocalStore;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.threads.UpdateInfoRunnable;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.dorvalio.readnovel.utils.Util;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.ViewUtils;
import com.xs.webad.R;

import java.util.regex.Pattern;

/**
 * 修改密码：新密码6-18位，输入两次；通过修改资料接口保存其md5。
 */
public class UpdateMiMa extends AbstractBaseActivity {

	private EditText et_password;
	private EditText et_confirmpassword;
	private ProgressDialog progress;
	/**
	 * Set just before the request is queued and read in the handler, so the stored value matches
	 * the hash that was sent.
	 */
	private String password;
	/**
	 * Only letters, digits and the characters - = / . + , are allowed, 6 to 18 long; "abc12" fails
	 * on length and "abc 123" fails on the space.
	 */
	private Pattern passwordPattern = Pattern.compile("^[0-9a-zA-Z-=/.+,]{6,18}$");

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
			switch (msg.what) {
			case 1:
				// Stored only on what 1, so a failed change leaves the previously saved local
				// password in place.
				LocalStore.setUserPwd(UpdateMiMa.this, password);
				Toast.makeText(UpdateMiMa.this, "密码修改成功！", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 2:
				Toast.makeText(UpdateMiMa.this, "密码修改失败，请稍后重试！", Toast.LENGTH_SHORT)
						.show();
				break;
			case 123:
				Toast.makeText(UpdateMiMa.this, getString(R.string.network_err),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_mima);
		CommonUtils.setTitleWithBack(this, "修改密码");
		et_password = (EditText) findViewById(R.id.et_password);
		et_confirmpassword = (EditText) findViewById(R.id.et_confirmpassword);
		findViewById(R.id.bt_save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Not trimmed, so leading or trailing spaces make the pattern fail instead of
				// being silently dropped.
				String pass = et_password.getText().toString();
				User user = UserHelper.getInstance().getUser();
				if (user == null) {
					Toast.makeText(UpdateMiMa.this, "请先登录！", Toast.LENGTH_SHORT).show();
				} else if (!passwordPattern.matcher(pass).matches()) {
					Toast.makeText(UpdateMiMa.this, "请输入6-18位密码！", Toast.LENGTH_SHORT).show();
				} else if (!pass.equals(et_confirmpassword.getText().toString())) {
					Toast.makeText(UpdateMiMa.this, "两次密码输入不一致，请重新输入！",
							Toast.LENGTH_SHORT).show();
				} else {
					password = pass;
					progress = ViewUtils.progressLoading(UpdateMiMa.this, "数据传送中...");
					// Email, nickname and sex are empty, so the server changes only the password
					// hash.
					EasyTask.addTask(new UpdateInfoRunnable(UpdateMiMa.this, handler,
							user.getUid(), user.getToken(), "", Util.md5(pass), "", ""));
				}
			}
		});
	}
}
