/*
 * Same forwarding base as the plain activity variant, built on the support FragmentActivity so
 * subclasses can host support fragments. Each lifecycle override runs super first and then the
 * matching ActivityProxy method.
 */
package com.dorvalio.readnovel.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

/**
 * @ClassName: AbstractBaseFragmentActivity
 * @Description: 没有activity继承关系的基类。
 * 
 */
public abstract class AbstractBaseFragmentActivity extends FragmentActivity {
	private ActivityProxy activityProxy;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		activityProxy.dispatchTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The proxy is made here rather than where the field is declared because it needs the
		// activity, and every other override uses it.
		activityProxy = new ActivityProxy(this);
		activityProxy.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activityProxy.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		activityProxy.onLowMemory();
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityProxy.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		activityProxy.onResume();

	}

	@Override
	protected void onStop() {
		super.onStop();
		activityProxy.onStop();
	}

	/**
	 * Passing true makes the proxy skip gesture detection, so a right swipe no longer finishes
	 * this screen.
	 */
	public void setCloseCustomTouchEvent(boolean closeCustomTouchEvent) {
		activityProxy.setCloseCustomTouchEvent(closeCustomTouchEvent);
	}
}
