/*
 * Lets the logged-in user change their nickname. The save button checks the network and a
 * character pattern, shows a wait dialog and queues an update task; the handler then dismisses the
 * dialog and reports the result. The user is read once when the activity is constructed, so a null
 * user makes the button do nothing.
 */
package com.xs.cn.activitys;

import android.app.ProgressDialog;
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
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.threads.UpdateInfoRunnable;
import com.readnovel.base.common.NetType;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.LogUtils;
import com.readnovel.base.util.NetUtils;
import com.readnovel.base.util.ViewUtils;
import com.xs.webad.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangeNickNameActivity extends AbstractBaseActivity {
	private EditText et_nickname;
	private Button bt_savenickname; 
	private Pattern pattern;			      	//判断昵称的正则	
	private ProgressDialog mWaitDg;		    	//等待框
	public static final int MSG_CHANGENICKNAME_SUCESS = 1;
	public static final int MSG_CHANGEFAIL = 2;
	public static final int MSG_CHANGENETFAIL = 123;
	public String uid;
	public String token;
	/**
	 * Read when the activity is constructed, not on each click, so a login made while this screen
	 * is open is not seen.
	 */
	public User user = UserHelper.getInstance().getUser();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nickname);	
		// Accepts 1 to 10 characters, none of which is whitespace or one of the listed ASCII or
		// full-width punctuation marks; e.g. "小明abc" matches, "a b" and "abc!" do not, and an
		// empty name fails the length rule.
		pattern = Pattern.compile("^[^~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？\\s]{1,10}$");
		initView();
	}

	private void initView() {
		setTopBar();
		et_nickname = (EditText)findViewById(R.id.et_nickname);
		bt_savenickname = (Button)findViewById(R.id.bt_savenickname);
		bt_savenickname.setOnClickListener(new View.OnClickListener() {
			private String nickname;

			@Override
			public void onClick(View v) {
				try{
					if(user != null){
					uid = user.getUid();
					token = user.getToken();
					// Trimming first drops leading and trailing spaces before matching, while
					// inner spaces still fail the pattern.
					nickname = et_nickname.getText().toString().trim();
					Matcher m= pattern.matcher(nickname);
					//如果网络不可用
					if(NetType.TYPE_NONE.equals(NetUtils.checkNet())){
						// Offline, this error is shown even for an invalid nickname, since the
						// network check runs before validation.
						Toast.makeText(ChangeNickNameActivity.this,getResources().getString(R.string.network_err), Toast.LENGTH_SHORT).show();
						
					//如果网络可用，则提交昵称修改
					}else{
							if(m.matches()){	
								mWaitDg = ViewUtils.progressLoading(ChangeNickNameActivity.this);
								mWaitDg.show();
								// Only the nickname slot carries a value; the other profile fields
								// are passed as empty strings.
								EasyTask.addTask(new UpdateInfoRunnable(ChangeNickNameActivity.this, handler, uid, token,  "", "", nickname,""));
							}else{
								Toast.makeText(ChangeNickNameActivity.this, "请输入正确的昵称！", Toast.LENGTH_SHORT).show();
							}
					}
					}
				}catch(Exception e){
					// Any exception in the click path is logged and swallowed, leaving the screen
					// as it was.
					LogUtils.error(e.getMessage(),e);
					}	
			}});
	}
	
	private void setTopBar() {
		Button btn_left2 = (Button) findViewById(R.id.title_btn_left2);
		TextView tv_title = (TextView) findViewById(R.id.title_tv);
		tv_title.setText("修改昵称");
		btn_left2.setVisibility(View.VISIBLE);
		btn_left2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	//处理昵称修改结果
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// The dialog is dismissed for every message, unknown codes included, before the
				// result is reported; only success closes the screen.
				if(mWaitDg!=null&&mWaitDg.isShowing())
					mWaitDg.dismiss();
				switch (msg.what) {
				case MSG_CHANGENICKNAME_SUCESS:
					Toast.makeText(ChangeNickNameActivity.this, "您的昵称修改成功！", Toast.LENGTH_SHORT).show();
					finish();
					break;
				case MSG_CHANGEFAIL:
					Toast.makeText(ChangeNickNameActivity.this, "修改失败，请稍后重试！", Toast.LENGTH_SHORT).show();
					break;
				case MSG_CHANGENETFAIL:
					Toast.makeText(ChangeNickNameActivity.this, getString(R.string.network_err), Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
		};
}
