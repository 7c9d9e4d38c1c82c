/*
 * Asks the server, after a fixed delay, whether new notifications exist for the current user, and
 * passes any result to the handler as message 3 two seconds later.
 */
package com.dorvalio.readnovel.task;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.dorvalio.readnovel.beans.NotificationBean;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.UserHelper;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.DateUtils;
import com.xs.cn.http.HttpImpl;

/**
 * <strong>描述</strong><br><br>
 * 
 * 后台线程 向服务端查询是否有最新消息提示
 * 
 */
public class NoticeCheckTask extends EasyTask<Activity, Void, Void, NotificationBean> {
	
	private Handler mHandler;

	public NoticeCheckTask(Activity caller,Handler mHandler) {
		super(caller);
		this.mHandler = mHandler;
		this.setThreadPriority(Thread.MAX_PRIORITY);
	}

	@Override
	public NotificationBean doInBackground(Void... arg0) {
		try {
			// Waits five seconds before the request; an interrupt is printed and the request still
			// goes ahead.
			Thread.sleep(5000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		User currentUser = UserHelper.getInstance().getUser();
		// Without a logged-in user, or with one lacking a uid, "-1" is sent as the uid.
		String uid = (currentUser!=null&&currentUser.getUid()!=null)?currentUser.getUid():"-1";
		return HttpImpl.noticeCheck(caller, uid);
	}
	
	@Override
	public void onPostExecute(NotificationBean data) {
		if(data != null){
				Message msg = mHandler.obtainMessage();
				msg.obj = data;
				msg.what = 3;
				mHandler.sendMessageDelayed(msg, 2 * DateUtils.SECOND);
		}
	}
	

}
