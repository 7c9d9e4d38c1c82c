/*
 * Runs the phone-number sign-up screen: the user enters a mobile number, requests an SMS
 * verification code, types a password twice and submits. The screen also offers one-key
 * registration and links to username sign-up, login and third-party login. Click handlers validate
 * the fields, then queue background runnables through EasyTask, each given one of three Handlers.
 * Each Handler turns the integer result into a toast or, on success, loads the user, records the
 * login and moves on. The shared progress field is set when work is queued and dismissed by
 * whichever handler answers, and the shared timer drives a 60-second resend countdown that
 * onDestroy cancels.
 */
package com.xs.cn.activitys;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalio.readnovel.base.QZoneAble;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.Constants;
import com.dorvalio.readnovel.common.LocalStore;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.task.FindUserTask;
import com.dorvalio.readnovel.task.PresentYDBTask;
import com.dorvalio.readnovel.threads.GetVerificationCodeThread;
import com.dorvalio.readnovel.threads.OneKeyRegistRunnable;
import com.dorvalio.readnovel.threads.PhoneNumRegistRunnable;
import com.dorvalio.readnovel.threads.SendLogRegInfoRunnable;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.dorvalio.readnovel.utils.OffLineLogUtils;
import com.dorvalio.readnovel.utils.Util;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.StringUtils;
import com.readnovel.base.util.ViewUtils;
import com.xs.webad.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneNumberRegistActivity extends QZoneAble {

	/**
	 * Value of the "Tag" extra. When it equals "readbook", a successful registration just finishes
	 * this screen instead of opening a success screen; when the extra is absent it is null, which
	 * takes the success-screen path.
	 */
	private String intenttag;
	private EditText et_phonenumber;
	private EditText et_validationcode;
	private EditText et_password;
	private EditText et_confirmpassword;
	private Button bt_getvercode;
	private Button bt_regist;
	private Button flash_regist;
	private Button username_regist;
	private Button back;
	private TextView login;

	/**
	 * Both are compiled once in onCreate. phonePattern gates both the code request and the submit,
	 * while passwordPattern only drives the password tick icon.
	 */
	private Pattern phonePattern;
	private Pattern passwordPattern;

	private ImageView iv_password;
	private ImageView iv_confirpassword;
	private ImageView iv_vercode;

	/**
	 * Last values read from the form. The register click fills them and its delayed runnable reads
	 * them to build the request; the code watcher also overwrites verCode.
	 */
	private String phoneNum;
	private String passWord;
	private String verCode;
	private String confirmPassWord;
	private String phoneNumRegister_Url;
	private String getVerCode_Url;

	/**
	 * Loading dialog shared by all requests. It is assigned after a task is queued, so each
	 * handler checks it for null before dismissing it.
	 */
	private ProgressDialog progress;

	/**
	 * One Timer for the whole activity. Each code request schedules a new TimerTask on it, and
	 * onDestroy cancels it.
	 */
	private Timer timer = new Timer();
	/**
	 * Seconds left in the resend countdown. It is reset to 60 before each schedule and decremented
	 * once per tick on the UI thread.
	 */
	private int time = 60;
	/**
	 * Current countdown task, kept in a field so the UI-thread runnable can cancel it when time
	 * reaches 0.
	 */
	TimerTask task;

	/**
	 * 手机号码注册
	 */
	public static final int MSG_REGISTERED_SUCCESS = 1;
	/**
	 * Result codes for registerHandler. The values overlap with the code-request group (1 and 4
	 * appear in both), so a code only has meaning together with the handler that receives it.
	 */
	public static final int MSG_REGISTERED_WRONGNUM = 4;
	public static final int MSG_REGISTERED_FAIL = 5;
	public static final int MSG_REGISTERED_VERCODE_WRONG = 8;

	/**
	 * 获取验证码
	 */
	public static final int MSG_GETVERCODE_SUCCESS = 1;
	/**
	 * Result codes for verCodeHandler. registerHandler also accepts
	 * MSG_PHONENUM_HASBEEN_REGISTERED (2).
	 */
	public static final int MSG_PHONENUM_HASBEEN_REGISTERED = 2;
	public static final int MSG_PHONENUM_REGISTERED_LIMIT = 3;
	public static final int MSG_GETVERCODE_FAIL = 4;
	public static final int MSG_GETVERCODE_NUMBINDALREADAY = 6;

	// 一键快速注册
	private Handler handler = new Handler() {

		// Filled from the fetched user in the 101 callback and passed to SucceedRegistActivity as
		// extras.
		private String username;
		private String password;

		// Receives the outcome of OneKeyRegistRunnable as literal codes 100 to 104, and every
		// branch first dismisses the dialog. 100 shows a network error, 102 a registration
		// failure, 103 a too-frequent warning and 104 a timeout asking to check the system time.
		// Any other code is ignored and leaves the dialog showing.
		public void handleMessage(Message msg) {
			UserHelper helper = null;
			switch (msg.what) {
			case 100:
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
				Toast.makeText(PhoneNumberRegistActivity.this, "网络连接错误，请稍后再试！",
						Toast.LENGTH_SHORT).show();
				break;
			case 101:
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}

				// On success the account is loaded asynchronously. If the user or its uid comes
				// back null, the callback does nothing and the screen stays open.
				helper = UserHelper.getInstance();
				helper.getUser(PhoneNumberRegistActivity.this,
						new FindUserTask.FindUserListener() {

							@Override
							public void callback(User user, String errorCode) {
								if (user != null && user.getUid() != null) {
									username = user.getUsername();
									password = user.getPassword();
									// Queues a registration log for the new uid and token, then
									// stores the login state before any navigation happens.
									EasyTask.addTask(new SendLogRegInfoRunnable(
											PhoneNumberRegistActivity.this,
											user.getUid(), user.getToken(),
											1));
									CommonUtils.saveLoginStatus(PhoneNumberRegistActivity.this, user.getUid(), Constants.LoginType.def);
									// PresentYDBTask runs only while
									// LocalStore.getVisitsSuccessful returns false. Its URL
									// template is handed over with its placeholders still
									// unfilled.
									if (!LocalStore
											.getVisitsSuccessful(PhoneNumberRegistActivity.this)) {
										new PresentYDBTask(
												PhoneNumberRegistActivity.this,
												"http://opendata.bookhost.example/web/user.php?a=get_special_free_ydb&ct=%s&pt=%s&v=%s&srcid=%s&uid=%s&imei=%s&install_type=%s&sign=%s",
												user.getUid(),
												LocalStore
														.getNewUserWithPresentYDB(PhoneNumberRegistActivity.this))
												.execute();
									}
									
									// When opened from reading, this returns to the caller.
									// Otherwise it shows SucceedRegistActivity with the
									// credentials the server issued.
									if ("readbook".equals(intenttag)) {
										finish();
									} else {
										Intent intent = new Intent(
												PhoneNumberRegistActivity.this,
												SucceedRegistActivity.class);
										intent.putExtra("username", username);
										intent.putExtra("password", password);
										startActivity(intent);
										finish();
									}
								}
							}
						});
				break;
			case 102:
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
				Toast.makeText(PhoneNumberRegistActivity.this, "注册异常失败，请稍后再试！",
						Toast.LENGTH_SHORT).show();
				break;
			case 103:
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
				Toast.makeText(PhoneNumberRegistActivity.this, "注册过于频繁,请稍候再注册!",
						Toast.LENGTH_SHORT).show();
				break;
			case 104:
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
				Toast.makeText(PhoneNumberRegistActivity.this, "访问链接超时,请检查系统时间设置!",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};

	// 手机号码注册后Handler
	private Handler registerHandler = new Handler() {
		// Filled in the success callback and sent to the success screen.
		private String username;
		private String password;

		// Receives the result of PhoneNumRegistRunnable. There is no default branch, so codes such
		// as 3 or 6 leave the dialog showing.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_REGISTERED_SUCCESS:
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
				UserHelper helper = UserHelper.getInstance();
				helper.getUser(PhoneNumberRegistActivity.this,
						new FindUserTask.FindUserListener() {

							@Override
							public void callback(User user, String errorCode) {
								if (user != null && user.getUid() != null) {
									username = user.getUsername();
									// The password is replaced with the plain text still in
									// et_password. The success screen therefore receives what the
									// user typed, not the hash that was sent in the request.
									user.setPassword(et_password.getText()
											.toString());
									password = user.getPassword();
									EasyTask.addTask(new SendLogRegInfoRunnable(
											PhoneNumberRegistActivity.this,
											user.getUid(), user.getToken(),
											1));
									CommonUtils.saveLoginStatus(PhoneNumberRegistActivity.this, user.getUid(), Constants.LoginType.def);
									if (!LocalStore
											.getVisitsSuccessful(PhoneNumberRegistActivity.this)) {
										new PresentYDBTask(
												PhoneNumberRegistActivity.this,
												"http://opendata.bookhost.example/web/user.php?a=get_special_free_ydb&ct=%s&pt=%s&v=%s&srcid=%s&uid=%s&imei=%s&install_type=%s&sign=%s",
												user.getUid(),
												LocalStore
														.getNewUserWithPresentYDB(PhoneNumberRegistActivity.this))
												.execute();
									}
									if ("readbook".equals(intenttag)) {
										finish();
									} else {
										Intent intent = new Intent(
												PhoneNumberRegistActivity.this,
												SucceedForPhoneAndUserRegistActivity.class);
										intent.putExtra("username", username);
										intent.putExtra("password", password);
										// Passes phone=false to the shared success screen; what it
										// changes is decided by
										// SucceedForPhoneAndUserRegistActivity.
										intent.putExtra("phone", false);
										startActivity(intent);
										finish();
									}
								}
							}
						});

				break;
			// Code 2 arrives here as well, with a message that covers numbers that are either
			// registered or already bound.
			case MSG_PHONENUM_HASBEEN_REGISTERED:
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
				Toast.makeText(PhoneNumberRegistActivity.this, "手机号已经注册过或已绑定！",
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_REGISTERED_FAIL:
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
				Toast.makeText(PhoneNumberRegistActivity.this, "注册失败，请稍后重试！",
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_REGISTERED_WRONGNUM:
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
				Toast.makeText(PhoneNumberRegistActivity.this, "手机号码错误，请重新输入！",
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_REGISTERED_VERCODE_WRONG:
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
				Toast.makeText(PhoneNumberRegistActivity.this, "验证码错误，请重新获取！",
						Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	// 获取验证码后Handler
	private Handler verCodeHandler = new Handler() {
		// Handles the result of GetVerificationCodeThread by dismissing the dialog and showing a
		// toast. The countdown was started when the request was queued and keeps running even on
		// failure, so the button stays disabled until it ends.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case MSG_GETVERCODE_SUCCESS:
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
				Toast.makeText(PhoneNumberRegistActivity.this, "验证码已发送！",
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_PHONENUM_HASBEEN_REGISTERED:
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
				Toast.makeText(PhoneNumberRegistActivity.this, "手机号已经注册过！",
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_PHONENUM_REGISTERED_LIMIT:
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
				Toast.makeText(PhoneNumberRegistActivity.this, "当天已发验证次数超过限制！",
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_GETVERCODE_NUMBINDALREADAY:
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
				Toast.makeText(PhoneNumberRegistActivity.this, "手机号已绑定过！",
						Toast.LENGTH_SHORT).show();
				break;
			case MSG_GETVERCODE_FAIL:
				if (progress != null && progress.isShowing()) {
					progress.dismiss();
				}
				Toast.makeText(PhoneNumberRegistActivity.this,
						"获取验证码失败，请稍后重试！", Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	/**
	 * Order matters here. The content view must be set before setTopBar and initView look up
	 * views, and initView must fill the fields before initClickEvent and initListener attach to
	 * them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phonenumregist);
		// Writes a user action record when this screen opens.
		OffLineLogUtils.writeUserActionRecord(",30|");
		
		Intent intent = getIntent();
		intenttag = intent.getStringExtra("Tag");

		/**
		 * 设置正则表达式，判断手机号码和密码格式
		 */
		phonePattern = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$");
		// Phone numbers must be 11 digits starting with 13, 15 or 18, and the class [^4,\D]
		// excludes 154. For example, 13812345678 matches and 15412345678 does not. Passwords must
		// be 6 to 18 characters drawn from digits, letters and - = / . + ,
		passwordPattern = Pattern.compile("^[0-9a-zA-Z-=/.+,]{6,18}$");

		setTopBar();
		initView();
		initClickEvent();
		initListener();
	}

	/**
	 * 隐藏输入法
	 */
	private void setInputMethodStateHide() {
		// Hides the keyboard only when the window's soft input mode is unspecified and some view
		// has focus; otherwise it does nothing.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED
				&& getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(PhoneNumberRegistActivity.this
					.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Hides the keyboard, then 300 ms later on the main thread opens LoginActivity and finishes
	 * this screen, so pressing back does not return here.
	 */
	private void goToLogin() {
		setInputMethodStateHide();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(PhoneNumberRegistActivity.this,
						LoginActivity.class);
				startActivity(intent);
				finish();
			}
		}, 300);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops any running countdown, so its task no longer posts updates to
		// this activity's views.
		timer.cancel();
		super.onDestroy();
	}

	/**
	 * 设置头部
	 */
	private void setTopBar() {
		back = (Button) findViewById(R.id.title_btn_left2);
		TextView title = (TextView) findViewById(R.id.title_tv);
		title.setText("手机号注册");
		back.setVisibility(View.VISIBLE);
		// The back button repeats goToLogin's steps: it hides the keyboard, waits 300 ms, opens
		// login and finishes.
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setInputMethodStateHide();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(
								PhoneNumberRegistActivity.this,
								LoginActivity.class);
						startActivity(intent);
						finish();
					}
				}, 300);
			}
		});

		// The right-hand title button is reused as a login link.
		login = (TextView) findViewById(R.id.title_btn_right1);
		login.setVisibility(View.VISIBLE);
		login.setText("登录");
		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToLogin();
			}
		});
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		bt_regist = (Button) findViewById(R.id.bt_regist);
		flash_regist = (Button) findViewById(R.id.flash_regist);
		username_regist = (Button) findViewById(R.id.username_regist);
		et_phonenumber = (EditText) findViewById(R.id.et_phonenumber);
		et_validationcode = (EditText) findViewById(R.id.et_validationcode);
		et_password = (EditText) findViewById(R.id.et_password);
		et_confirmpassword = (EditText) findViewById(R.id.et_confirmpassword);
		iv_vercode = (ImageView) findViewById(R.id.iv_vercode);
		iv_password = (ImageView) findViewById(R.id.iv_password);
		iv_confirpassword = (ImageView) findViewById(R.id.iv_confirpassword);
		bt_getvercode = (Button) findViewById(R.id.bt_getvercode);
	}

	/**
	 * 设置点击事件
	 */
	private void initClickEvent() {
		// Submit runs its checks in order, and the first failure shows its toast and stops. Here
		// the password is only checked for blank and for equality; the 6-18 character rule only
		// toggles the tick icon.
		bt_regist.setOnClickListener(new View.OnClickListener() {
			private String passwdhash;

			public void onClick(View v) {

				phoneNum = et_phonenumber.getText().toString();
				verCode = et_validationcode.getText().toString();
				passWord = et_password.getText().toString();
				confirmPassWord = et_confirmpassword.getText().toString();

				// The hash is taken before validation from whatever is in the field. Only the
				// hash, never the plain password, goes into the request URL.
				passwdhash = Util.md5(passWord);
				if (!phonePattern.matcher(phoneNum).matches()) {
					Toast.makeText(PhoneNumberRegistActivity.this, "请输入正确的手机号！",
							Toast.LENGTH_SHORT).show();
				} else if (StringUtils.isBlank(verCode) || verCode.length() != 6) {
					Toast.makeText(PhoneNumberRegistActivity.this, "请输入正确的验证码！",
							Toast.LENGTH_SHORT).show();
				} else if (StringUtils.isBlank(passWord)
						|| StringUtils.isBlank(confirmPassWord)) {
					Toast.makeText(PhoneNumberRegistActivity.this, "请输入正确密码！",
							Toast.LENGTH_SHORT).show();
				} else if (!passWord.equals(confirmPassWord)) {
					// 验证两次密码输入是否相同
					iv_confirpassword.setBackgroundResource(R.drawable.wrong);
					// Marks the confirm icon as wrong. The confirm watcher hides it again on the
					// next edit of that field.
					Toast.makeText(PhoneNumberRegistActivity.this,
							"两次密码输入不一致，请重新输入！", Toast.LENGTH_SHORT).show();
				} else {
					// 隐藏键盘
					setInputMethodStateHide();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// The URL is built inside the delayed runnable from the fields read at
							// click time, then extended with CommonUtils.getPublicArgs. The dialog
							// is shown after the task is queued, and registerHandler dismisses it.
							phoneNumRegister_Url = String
									.format("https://opendata.bookhost.example/web/user.php?a=mobile_reg&mobile=%s&authkey=%s&passwdhash=%s",
											phoneNum, verCode, passwdhash)
									+ CommonUtils.getPublicArgs(PhoneNumberRegistActivity.this);
							EasyTask.addTask(new PhoneNumRegistRunnable(
									PhoneNumberRegistActivity.this,
									phoneNumRegister_Url, registerHandler));
							progress = ViewUtils.progressLoading(
									PhoneNumberRegistActivity.this, "正在注册中...");
						}
					}, 300);
				}
			}
		});
		// One-key registration needs no form input. It queues OneKeyRegistRunnable with handler
		// and shows the dialog that handler dismisses.
		flash_regist.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				OffLineLogUtils.writeUserActionRecord(",3001|");
				EasyTask.addTask(new OneKeyRegistRunnable(
						PhoneNumberRegistActivity.this, handler));
				progress = ViewUtils.progressLoading(
						PhoneNumberRegistActivity.this, "正在注册中...");
			}
		});
		// Switches to username sign-up and finishes this screen.
		username_regist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PhoneNumberRegistActivity.this,
						UserNameRegistActivity.class);
				startActivity(intent);
				finish();
			}
		});
		// The URL is built on every click, but the request and countdown start only when the
		// number matches phonePattern; otherwise the user only gets a toast.
		bt_getvercode.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				phoneNum = et_phonenumber.getText().toString();
				Matcher m = phonePattern.matcher(phoneNum);
				getVerCode_Url = String
						.format("http://opendata.bookhost.example/web/user.php?a=get_mobile_reg_authkey&mobile=%s", phoneNum)
						+ CommonUtils.getPublicArgs(PhoneNumberRegistActivity.this);
				if (m.matches()) {
					EasyTask.addTask(new GetVerificationCodeThread(
							PhoneNumberRegistActivity.this, getVerCode_Url,
							verCodeHandler));
					progress = ViewUtils.progressLoading(
							PhoneNumberRegistActivity.this, "正在获取验证码...");
					// Disabling the button prevents a second request, and a second task on the
					// shared timer, until the countdown re-enables it.
					bt_getvercode.setEnabled(false);

					task = new TimerTask() {
						@Override
						public void run() {

							// Timer threads must not touch views, so each tick is posted to the UI
							// thread, where time is both read and decremented.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {

									// With time at 60 and a first delay of 0 ms, ticks show 60, 59
									// … 1 over the first 60 seconds. The 61st tick sees 0,
									// re-enables the button, restores its label and cancels the
									// task, leaving time at -1.
									if (time <= 0) {
										bt_getvercode.setEnabled(true);
										bt_getvercode.setText("获取验证码");
										task.cancel();
									} else {
										bt_getvercode.setText(time + "秒后重试");
									}
									time--;
								}
							});
						}
					};
					// Reset just before scheduling so that every new request counts down from a
					// full 60 seconds.
					time = 60;
					timer.schedule(task, 0, 1000);
				} else {
					Toast.makeText(PhoneNumberRegistActivity.this, "请输入正确的手机号！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 设置监听器
	 */
	private void initListener() {
		// These watchers give live feedback only. They show or hide tick icons and never block
		// submission.
		et_validationcode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				verCode = et_validationcode.getText().toString();
				// The tick appears only for exactly six digits, so "123456" shows it while
				// "12345a" or "12345" hide it. Submit itself checks only the length.
				if (Pattern.compile("[0-9]*").matcher(verCode).matches()
						&& verCode.length() == 6) {
					iv_vercode.setVisibility(View.VISIBLE);
				} else {
					iv_vercode.setVisibility(View.GONE);
				}
			}
		});
		et_confirmpassword.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// The match icon appears only when both fields are non-blank and equal. It updates
				// only when the confirm field changes, so editing the first password afterwards
				// leaves the icon as it was.
				String text = et_confirmpassword.getText().toString();
				String passwd = et_password.getText().toString();
				if (StringUtils.isNotBlank(text)
						&& StringUtils.isNotBlank(passwd)
						&& text.equals(passwd)) {
					// The background is set back to the tick because a failed submit may have left
					// the wrong image on it.
					iv_confirpassword.setBackgroundResource(R.drawable.right);
					iv_confirpassword.setVisibility(View.VISIBLE);
				} else {
					iv_confirpassword.setVisibility(View.GONE);
				}
			}
		});
		et_password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = et_password.getText().toString();
				// Shows the tick while the text fits passwordPattern and hides it otherwise, for
				// example hiding it for a 5-character password.
				if (passwordPattern.matcher(text).matches()) {
					iv_password.setBackgroundResource(R.drawable.right);
					iv_password.setVisibility(View.VISIBLE);
				} else {
					iv_password.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * These login methods take a View, as layout click bindings require, and hand the work to
	 * CommonUtils with this activity.
	 */
	public void loginForQQ(View view) {
		CommonUtils.loginForQQ(this);
	}

	public void loginForWeichat(View view) {
		CommonUtils.loginForWeichat(this);
	}

	public void loginForSina(View view) {
		CommonUtils.loginForSina(this);
	}
}
