/*
 * Resolves the current user off the main thread. A logged-out status yields null at once;
 * otherwise the stored login user is used, and when it lacks a uid and a network is present, the
 * device's hardware info is sent and the reply is turned into a user. Any user found is placed in
 * UserHelper. onPostExecute then closes the loading dialog and hands the result to the optional
 * listener, or null with a failure message.
 */
package com.dorvalio.readnovel.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.JsonToBean;
import com.dorvalio.readnovel.common.LocalStore;
import com.dorvalio.readnovel.common.UserHelper;
import com.readnovel.base.common.NetType;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.NetUtils;
import com.readnovel.base.util.StringUtils;
import com.readnovel.base.util.ViewUtils;
import com.xs.cn.http.HttpImpl;

import org.json.JSONObject;

/**<strong>描述:</strong><br /><br />
 * 获得用户信息
 */
public class FindUserTask extends EasyTask<Context, Void, Void, User> {
	
	private User user;
	private FindUserListener findUserListener;
	private ProgressDialog dialog;
	
	public FindUserTask(Context context) {
		super(context);
	}
	
	public FindUserTask(Context context,FindUserListener findUserListener) {
		super(context);
		this.findUserListener=findUserListener;
	}
	
	@Override
	public User doInBackground(Void... params) {
		LocalStore.UserLoginStatus status = LocalStore.getCurLoginStatus(caller);
		if(LocalStore.UserLoginStatus.logout.equals(status)){
			return null;
		}
		user = LocalStore.getCurLoginUser(caller);
		if((user == null || StringUtils.isBlank(user.getUid())) && !NetType.TYPE_NONE.equals(NetUtils.checkNet())){
			
			// The loading dialog is posted through the task's handler rather than created here on
			// the background thread, and only for Activity callers; other contexts get no dialog.
			if(caller instanceof Activity){
				getHandler().post(new Runnable() {

					@Override
					public void run() {
						dialog = ViewUtils.progressLoading(caller,"获得用户信息中...");
					}
				});
			}
			//发送用户硬件相关信息
			JSONObject obj = HttpImpl.sendHardInfo(caller);
			// A null reply leaves user as the stored value, which may be null or lack a uid.
			if(obj != null){
				user = JsonToBean.JsonToUser(obj);
			}
		}
		if(user!=null){
			UserHelper.getInstance().setUser(user);
		}
		return user;
	}
	
	@Override
	public void onPostExecute(User result) {
		super.onPostExecute(result);
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
		if(findUserListener!=null){
			if(result!=null){
				findUserListener.callback(result,"获得用户信息成功");
			}else{
				findUserListener.callback(null,"获得用户信息失败");
			}
		}
	}
	
	@Override
	public void onPreExecute() {
		super.onPreExecute();
	}

	public interface FindUserListener {
		public abstract void callback(User user,String msg);
	}
}
