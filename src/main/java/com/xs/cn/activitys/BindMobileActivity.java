/*
 * Lets the user bind or unbind a phone number on the account, choosing the mode from the "is_bind"
 * intent extra read in onCreate. Requesting a code validates the number, queues a
 * verification-code task whose results arrive on verCodeHandler, and starts a 60-second resend
 * countdown driven by a shared Timer. Pressing the bind button validates both fields, fetches the
 * logged-in user asynchronously, then queues a bind request whose result arrives on bindHandler.
 * The progress field is shared by both flows, so whichever handler runs dismisses whatever dialog
 * is current, and onDestroy cancels the Timer.
 */
package com.xs.cn.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalio.readnovel.base.AbstractBaseActivity;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.task.FindUserTask;
import com.dorvalio.readnovel.threads.BindPhoneThread;
import com.dorvalio.readnovel.threads.GetVerificationCodeThread;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.StringUtils;
import com.readnovel.base.util.ViewUtils;
import com.xs.webad.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BindMobileActivity extends AbstractBaseActivity{
	private TextView tv_bindPhone;
	private Button back;					// 标题栏-返回键
	private EditText et_phonenumber;        //手机号码
	private EditText et_validationcode;     //验证码
	private Button bt_getvercode;           //获取验证码按钮
	private Button  bt_bind;                //绑定手机按钮
	private Pattern phonePattern;			//手机号码正则表达式
	private Pattern digitsPattern;		    //判断是否为数字的正则
	private  ImageView iv_vercode;          //验证码格式正确提示图标
	/**
	 * Result codes that the bind task sends to bindHandler; 0 closes the screen, the others only
	 * show a toast.
	 */
	public static final int MSG_BIND_SUCCESS = 0;
	public static final int MSG_BIND_FAILE = 1;
	public static final int MSG_BIND_ALREADY = 2;
	public static final int MSG_BIND_SERVERBUSY = 3;
	public static final int MSG_BIND_AUTHWRONG = 4;
	private ProgressDialog progress;        //加载验证码，绑定手机
	/**
	 * True when is_bind is "1"; it picks the title, the button text, the bind=2 (unbind) or bind=1
	 * request parameter and the wording of the result toasts.
	 */
	public Boolean isBound = false;
	private String is_bind;
	private String mobile;
	private Intent intent;
	private String bind_url;
	private int time =60;                                                                      // 验证码重发倒计时
	/**
	 * One Timer serves every countdown; each code request schedules a new task on it, and
	 * onDestroy cancels it so no tick touches views after the activity ends.
	 */
	private Timer timer = new Timer();
	/**
	 * Kept in a field so the tick can cancel itself once the countdown reaches zero.
	 */
	TimerTask task;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_mobile);
		// Accepts exactly 11 digits starting with 13, 15 or 18, where the digit after 15 may be
		// any digit but 4; e.g. 13812345678 matches, while 15412345678 and 14712345678 do not.
		phonePattern = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$");
		digitsPattern = Pattern.compile("[0-9]+");
		intent = getIntent();
		// The extra is required, because equals is called on it directly; any value other than "1"
		// selects bind mode.
		is_bind = intent.getStringExtra("is_bind");
		mobile = intent.getStringExtra("mobile");
		if(is_bind.equals("1")){  //1代表我已经绑定了，当前页面显示应该为解除绑定的页面
			isBound =true;	
		}else{
			isBound =false;	//显示手机绑定页面
		}
		// setTopBar must run first because it looks up et_phonenumber, which both click listeners
		// in initView read.
		setTopBar();
		initView();
	}
	
	private void initView() {
		et_validationcode = (EditText)findViewById(R.id.et_validationcode);
		iv_vercode = (ImageView) findViewById(R.id.iv_vercode);
		et_validationcode.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The check mark appears only for exactly six digits, e.g. "123456"; "12345" or
				// "12a456" hide it.
				String code = et_validationcode.getText().toString();
				Matcher m = digitsPattern.matcher(code);
				if(m.matches()&&code.length()==6){
					iv_vercode.setBackgroundResource(R.drawable.right);
					iv_vercode.setVisibility(View.VISIBLE);
	            }else{
	            	iv_vercode.setVisibility(View.GONE);
	            }	
				
			}
		});
		
		
		//点击获取验证码按钮
		bt_getvercode = (Button) findViewById(R.id.bt_getvercode);
		bt_getvercode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phonenumber = et_phonenumber.getText().toString();
				
				Matcher m = phonePattern.matcher(phonenumber);
				// The URL is built before validation but is only used when the number matches.
				String getvercode_url = String.format("http://opendata.example/web/user.php?a=get_mobile_reg_authkey&mobile=%s", phonenumber);
				getvercode_url = getvercode_url+"&check="+34567+CommonUtils.getPublicArgs(BindMobileActivity.this);
				if(m.matches()){
					EasyTask.addTask(new GetVerificationCodeThread(BindMobileActivity.this, getvercode_url, verCodeHandler));
					progress = ViewUtils.progressLoading(BindMobileActivity.this, "正在获取验证码...");
					bt_getvercode.setEnabled(false);
					// Each tick posts to the UI thread because a TimerTask runs on the Timer's
					// background thread and views may only be changed on the main thread.
					task = new TimerTask() {
				        @Override public void run() {
				            runOnUiThread(new Runnable() { @Override public void run() {
				            	// With time reset to 60 and a 1000 ms period starting at once,
				            	// ticks show 60 down to 1 seconds and the tick at 0 re-enables the
				            	// button, so it stays disabled for about a minute.
				            	if(time <= 0) {
				            		bt_getvercode.setEnabled(true);
				            		bt_getvercode.setText("获取验证码");
				            		task.cancel();
				            	} else {
				            		bt_getvercode.setText(""+time+"秒后重试");
				            	}
				            	--time;
				            }});
				        }
				    };
				    // Reset on every request so a new countdown starts from 60 even though the
				    // previous one left time at -1.
				    time = 60;
				    timer.schedule(task, 0, 1000);
				}else{
					Toast.makeText(BindMobileActivity.this, "请输入正确的手机号！", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		bt_bind = (Button) findViewById(R.id.bt_bind);
		
		// Button text follows the mode; the number prefill repeats the one done in setTopBar.
		if(isBound){
			bt_bind.setText("解除绑定");
			if(StringUtils.isNotBlank(mobile)){
				et_phonenumber.setText(mobile);
			}
		}else{
			bt_bind.setText("绑定");
		}
		
		bt_bind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				final String phone = et_phonenumber.getText().toString();
				final String validationcode = et_validationcode.getText().toString();
				Matcher m_phone = phonePattern.matcher(phone);
				Matcher m_validationcode = digitsPattern.matcher(validationcode);
				// The code only needs to be one or more digits here, unlike the six-digit rule
				// behind the check mark.
				if(!m_phone.matches() ||!m_validationcode.matches() ){
					Toast.makeText(BindMobileActivity.this, "请输入手机号和验证码！", Toast.LENGTH_SHORT).show();
					return;
				}
				// The user is fetched asynchronously; the request is built only inside the
				// callback, and a null user ends with a login toast instead.
				UserHelper.getInstance().getUser(BindMobileActivity.this, new FindUserTask.FindUserListener() {
					@Override
					public void callback(User user, String err) {
						if(user == null){
							Toast.makeText(BindMobileActivity.this, "请先登录再绑定手机号码！", Toast.LENGTH_SHORT).show();
						}else{
							// bind=2 asks the server to unbind the number and bind=1 to bind it;
							// all other parameters are identical.
							if(isBound){
								bind_url = String.format("https://opendata.example/web/user.php?a=user_bind_mobile&userid=%s&token=%s&mobile=%s&authkey=%s&bind=%s&data=json"
										,user.getUid(), user.getToken(), phone, validationcode, "2");
								bind_url = bind_url+CommonUtils.getPublicArgs(BindMobileActivity.this);
							}else{
								bind_url = String.format("https://opendata.example/web/user.php?a=user_bind_mobile&userid=%s&token=%s&mobile=%s&authkey=%s&bind=%s&data=json"
										,user.getUid(), user.getToken(), phone, validationcode, "1");
								bind_url = bind_url+CommonUtils.getPublicArgs(BindMobileActivity.this);
							}
							
							EasyTask.addTask(new BindPhoneThread(BindMobileActivity.this, bind_url, bindHandler));
							progress = ViewUtils.progressLoading(BindMobileActivity.this, "数据传送中...");

						}
					}
				});
			}
		});
		
	}
	
	private Handler verCodeHandler = new Handler(){
		// Codes come from PhoneNumberRegistActivity's constants; each known one dismisses the
		// dialog and shows its toast, while an unknown code leaves the dialog showing.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PhoneNumberRegistActivity.MSG_GETVERCODE_SUCCESS:
				if(progress != null && progress.isShowing()) progress.dismiss();
				Toast.makeText(BindMobileActivity.this, "验证码已发送！", Toast.LENGTH_SHORT).show();
				break;
			case PhoneNumberRegistActivity.MSG_PHONENUM_HASBEEN_REGISTERED:
				if(progress != null && progress.isShowing()) progress.dismiss();
				Toast.makeText(BindMobileActivity.this, "该手机号已注册！", Toast.LENGTH_SHORT).show();
				break;
			case PhoneNumberRegistActivity.MSG_PHONENUM_REGISTERED_LIMIT:
				if(progress != null && progress.isShowing()) progress.dismiss();
				Toast.makeText(BindMobileActivity.this, "当天已发验证次数超过限制！", Toast.LENGTH_SHORT).show();
				break;
			case PhoneNumberRegistActivity.MSG_GETVERCODE_FAIL:
				if(progress != null && progress.isShowing()) progress.dismiss();
				Toast.makeText(BindMobileActivity.this, "获取验证码失败，请稍后重试！", Toast.LENGTH_SHORT).show();
				break;
			case PhoneNumberRegistActivity.MSG_GETVERCODE_NUMBINDALREADAY:
				if(progress != null && progress.isShowing()) progress.dismiss();
				Toast.makeText(BindMobileActivity.this, "该手机号已绑定其他账号！", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};
	
	private Handler bindHandler = new Handler(){
		// Only success finishes the activity; the other results keep the screen open so the user
		// can retry, and isBound picks bind or unbind wording.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_BIND_SUCCESS:
				if(progress != null && progress.isShowing()) progress.dismiss();
				if(isBound){
					Toast.makeText(BindMobileActivity.this, "手机号码解绑成功！", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(BindMobileActivity.this, "手机号码绑定成功！", Toast.LENGTH_SHORT).show();
				}
				finish();
				break;
			case MSG_BIND_FAILE:
				if(progress != null && progress.isShowing()) progress.dismiss();
				if(isBound){
					Toast.makeText(BindMobileActivity.this, "手机号码解绑失败，请稍后重试！", Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(BindMobileActivity.this, "手机号码绑定失败，请稍后重试！", Toast.LENGTH_SHORT).show();
				}
				break;
			case MSG_BIND_ALREADY:
				if(progress != null && progress.isShowing()) progress.dismiss();
				Toast.makeText(BindMobileActivity.this, "该手手机号码已经绑定，请使用其他号码！", Toast.LENGTH_SHORT).show();
				break;
			case MSG_BIND_SERVERBUSY:
				if(progress != null && progress.isShowing()) progress.dismiss();
				Toast.makeText(BindMobileActivity.this, "服务器繁忙，请稍后重试！", Toast.LENGTH_SHORT).show();
				break;
			case MSG_BIND_AUTHWRONG:
				if(progress != null && progress.isShowing()) progress.dismiss();
				Toast.makeText(BindMobileActivity.this, "验证码不正确，请重新获取！", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};
	
	@Override
	protected void onDestroy() {
		// Cancelling stops any running countdown and the timer thread; a cancelled Timer cannot be
		// scheduled again, so this must stay its last use.
		timer.cancel();
		super.onDestroy();
	}
	
	//标题栏及返回键
	private void setTopBar() {
		// Sets the title by mode and looks up et_phonenumber, prefilling the number passed in the
		// intent when unbinding.
		tv_bindPhone = (TextView)findViewById(R.id.tv_bindPhone);
		et_phonenumber = (EditText)findViewById(R.id.et_phonenumber);
		if(isBound){
			tv_bindPhone.setText("解绑手机号");
			if(StringUtils.isNotBlank(mobile)){
				et_phonenumber.setText(mobile);
			}
		}else{
			tv_bindPhone.setText("绑定手机号");
		}
		back = (Button)findViewById(R.id.back_layout);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
