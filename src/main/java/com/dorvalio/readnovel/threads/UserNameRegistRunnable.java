/*
 * Sends a username registration request to the given url on the calling thread and reports the
 * result through the handler: 1 on success, 0 on no response or any other code. On success the
 * login status, the stored user info and the UserHelper's current user are all saved before
 * message 1 is sent.
 */
package com.dorvalio.readnovel.threads;

import android.content.Context;
import android.os.Handler;

import com.prilelor.core.api.ApiHandler;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.Constants;
import com.dorvalio.readnovel.common.JsonToBean;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.xs.cn.http.HttpComm;

import org.json.JSONObject;

public class UserNameRegistRunnable implements Runnable{

	private Handler handler;
	private Context context;
	private String url;
	
	/**
	 * 用户名注册
	 * @param context
	 * @param url
	 * @param handler
	 */
	public UserNameRegistRunnable(Context context,String url ,Handler handler){
		this.handler = handler;
		this.context = context;
		this.url = url;
	}
	
	@Override
	public void run() {
		JSONObject js = HttpComm.sendJSONToServer(url);
		if (js== null) {
			// The handler is required, since every path sends either 0 or 1 through it.
			handler.sendEmptyMessage(0);
		} else {
			User user = JsonToBean.JsonToUser(js);
			// Only a code of exactly "1" counts as success. The user is saved first so that
			// whoever handles message 1 can already read it.
			if (user.getCode().equals("1")){
		           CommonUtils.saveLoginStatus(context, user.getUid(), Constants.LoginType.def);
		           ApiHandler.saveUserInfo(context,user.getUid(),"");
		        	UserHelper.getInstance().setUser(user);		
		        	handler.sendEmptyMessage(1);
			}else{
				handler.sendEmptyMessage(0);
			}
		}
	}
}
