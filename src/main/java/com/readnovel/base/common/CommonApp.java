/*
 * Stores the Application in a static field in onCreate, so code without a Context can reach it;
 * before that, getInstance gives null.
 */
package com.readnovel.base.common;

import android.app.Application;

/**
 * 应用基类：保存全局的Application实例，供没有Context的地方使用。
 */
public class CommonApp extends Application {
	private static CommonApp instance;

	public static CommonApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
