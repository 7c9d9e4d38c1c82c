/*
 * Sends one registration or login record to the server on the calling thread; the reply is ignored
 * and nothing is reported back.
 */
package com.dorvalio.readnovel.threads;

import android.app.Activity;

import com.xs.cn.http.HttpImpl;

/**
 * 向服务器记录一次注册或登录（type：1注册，2登录），结果不影响界面。
 */
public class SendLogRegInfoRunnable implements Runnable {

	private Activity act;
	private String uid;
	private String token;
	private int type;

	public SendLogRegInfoRunnable(Activity act, String uid, String token, int type) {
		this.act = act;
		this.uid = uid;
		this.token = token;
		this.type = type;
	}

	@Override
	public void run() {
		HttpImpl.sendLogRegInfo(act, uid, token, type);
	}
}
