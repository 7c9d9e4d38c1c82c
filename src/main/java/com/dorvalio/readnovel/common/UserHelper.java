/*
 * Keeps the current user in a lazily created, process-wide singleton, caching it in memory and
 * writing every change through to LocalStore. Reads and writes synchronize on the instance.
 */
package com.dorvalio.readnovel.common;

import android.content.Context;

import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.task.FindUserTask;
import com.readnovel.base.common.CommonApp;

/**
 * 当前用户：内存里的一份，和LocalStore里保存的一份。
 */
public class UserHelper {
	private static UserHelper instance;
	private User user;

	public static synchronized UserHelper getInstance() {
		if (instance == null) {
			instance = new UserHelper();
		}
		return instance;
	}

	/** 当前用户；内存里没有时读保存的（已退出时为null）。 */
	public synchronized User getUser() {
		if (user == null) {
			Context ctx = CommonApp.getInstance();
			// With logout status nothing is loaded, so getUser keeps returning null until setUser
			// is called. A missing application context also leaves the result null.
			if (ctx != null && !LocalStore.UserLoginStatus.logout.equals(LocalStore.getCurLoginStatus(ctx))) {
				user = LocalStore.getCurLoginUser(ctx);
			}
		}
		return user;
	}

	/** 设为当前用户并保存；null清除。 */
	public synchronized void setUser(User user) {
		// Memory is updated even when there is no application context to save it through.
		this.user = user;
		Context ctx = CommonApp.getInstance();
		if (ctx != null) {
			LocalStore.setCurLoginUser(ctx, user);
		}
	}

	/**
	 * 在后台找当前用户（保存的，或向服务器要一个游客账号），完成后在UI线程回调listener。
	 * context为null时用Application。
	 */
	public void getUser(Context context, FindUserTask.FindUserListener listener) {
		if (context == null) {
			context = CommonApp.getInstance();
		}
		// This method is not synchronized; the lookup runs inside the task, not under this
		// object's lock.
		new FindUserTask(context, listener).execute();
	}
}
