/*
 * Shows the username and password handed over by the screen that completed registration, saves
 * that password through LocalStore and offers several exits: back to the user center, binding a
 * phone, the monthly reading service, or the bookshelf. onCreate must run first because it fills
 * the username field that bindPhone later forwards. Every exit finishes this activity, so it never
 * stays on the back stack.
 */
package com.xs.cn.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvalio.readnovel.base.AbstractBaseFragmentActivity;
import com.dorvalio.readnovel.common.LocalStore;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.dorvalio.readnovel.utils.OffLineLogUtils;
import com.xs.webad.R;

public class SucceedForPhoneAndUserRegistActivity extends AbstractBaseFragmentActivity {
	/** 用户名 */
	private TextView tv_username;
	/** 密码 */
	private TextView tv_password;
	/** 绑定手机号按钮 */
	private Button bt_bindphone;
	/** 记住密码按钮 */
	private Button rem;
	
	private String username;
	private String password;
	/**
	 * Set from the "phone" extra, which defaults to true, so the bind button is shown unless the
	 * caller explicitly passes false.
	 */
	private boolean bind;

	private ProgressDialog pd;

	private void goback() {
		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP removes activities stacked above an existing MainActivity, and the "id" extra
		// selects the user-center tab.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("id", R.id.main_usercenter);
		startActivity(intent);
		finish();
	}
	/**
	 * 绑定手机
	 */
	public void bindPhone(View view) {
		Intent intent = new Intent(this, BindMobileActivity.class);
		intent.putExtra("is_bind", "0");
		// Forwards the registered username as the "mobile" extra.
		intent.putExtra("mobile",username);
		startActivity(intent);
		finish();
	}

	/**
	 * 返回
	 */
	public void goBack(View view) {
		goback();
	}

	/**
	 * 包月阅读
	 * 
	 */
	public void monthService(View view) {
		CommonUtils.goToConsume(this);
		this.finish();
	}

	/**
	 * 记住密码
	 */
	public void remember(View view) {
		OffLineLogUtils.writeUserActionRecord(",2900|");
		Intent intent1 = new Intent(this, MainActivity.class);
		intent1.putExtra("id", R.id.main_bookshelf);
		this.startActivity(intent1);
		this.finish();
	}

	@Override
	public void onBackPressed() {
		goback();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OffLineLogUtils.writeUserActionRecord(",29|");
		this.setContentView(R.layout.succeedregist);
		tv_username = (TextView) this.findViewById(R.id.tv_username);
		tv_password = (TextView) this.findViewById(R.id.tv_password);
		rem = (Button) this.findViewById(R.id.bt_remember);
		username = this.getIntent().getStringExtra("username");
		password = this.getIntent().getStringExtra("password");
		bind = this.getIntent().getBooleanExtra("phone",true);
		// The password is stored exactly as received, with no decoding step.
		LocalStore.setUserPwd(this,password);

		tv_username.setText(username);
		tv_password.setText(password);
		
		bt_bindphone = (Button) this.findViewById(R.id.bt_bindphone);
		if(bind){
			bt_bindphone.setVisibility(View.VISIBLE);			
		}else{
			// INVISIBLE hides the button but keeps its layout space, so the other views do not
			// shift.
			bt_bindphone.setVisibility(View.INVISIBLE);
		}
	}
}
