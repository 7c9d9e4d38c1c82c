/*
 * Binds an email address to the logged-in account. The save button checks for a user and a
 * well-formed address, shows a progress dialog and queues an UpdateInfoRunnable. The runnable
 * reports back through handler, which dismisses the dialog and shows the outcome, closing the page
 * on success.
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
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.threads.UpdateInfoRunnable;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.ViewUtils;
import com.xs.webad.R;

import java.util.regex.Pattern;

/**
 * 绑定邮箱：通过修改资料接口保存邮箱。
 */
public class UpdateInfo extends AbstractBaseActivity {

	private EditText et_email;
	private ProgressDialog progress;
	/**
	 * Word characters, dots, plus and minus come before a single @, followed by at least two
	 * dot-separated labels; a domain without any dot fails.
	 */
	private Pattern pattern = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The progress dialog exists only after a request was queued, so it may still be null
			// here.
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
			// what 1 is success, 2 is a server-side failure and 123 is a network error; any other
			// value only dismisses the dialog.
			switch (msg.what) {
			case 1:
				Toast.makeText(UpdateInfo.this, "邮箱绑定成功！", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 2:
				Toast.makeText(UpdateInfo.this, "邮箱绑定失败，请稍后重试！", Toast.LENGTH_SHORT)
						.show();
				break;
			case 123:
				Toast.makeText(UpdateInfo.this, getString(R.string.network_err),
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
		setContentView(R.layout.update_info);
		CommonUtils.setTitleWithBack(this, "绑定邮箱");
		et_email = (EditText) findViewById(R.id.et_email);
		findViewById(R.id.bt_save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String email = et_email.getText().toString().trim();
				User user = UserHelper.getInstance().getUser();
				if (user == null) {
					Toast.makeText(UpdateInfo.this, "请先登录！", Toast.LENGTH_SHORT).show();
				} else if (!pattern.matcher(email).matches()) {
					Toast.makeText(UpdateInfo.this, "请输入正确的邮箱地址！", Toast.LENGTH_SHORT)
							.show();
				} else {
					progress = ViewUtils.progressLoading(UpdateInfo.this, "数据传送中...");
					// Empty strings tell the update endpoint to leave the password, nickname and
					// sex unchanged, so only the email is saved.
					EasyTask.addTask(new UpdateInfoRunnable(UpdateInfo.this, handler,
							user.getUid(), user.getToken(), email, "", "", ""));
				}
			}
		});
	}
}
