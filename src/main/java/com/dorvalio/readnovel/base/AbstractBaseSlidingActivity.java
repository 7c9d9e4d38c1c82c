/*
 * Forwarding base for screens built on the sliding-menu SlidingFragmentActivity. It sends
 * lifecycle callbacks and touch events to an ActivityProxy after the framework has handled them.
 */
package com.dorvalio.readnovel.base;

import android.os.Bundle;
import android.view.MotionEvent;

import com.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * @ClassName: AbstractBaseSlidingActivity
 * @Description: 没有activity继承关系的基类。
 * 
 */
public class AbstractBaseSlidingActivity extends SlidingFragmentActivity {

	private ActivityProxy activityProxy;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		activityProxy.dispatchTouchEvent(ev);
		// Every touch reaches the proxy's gesture detector before normal dispatch, so a right
		// swipe can finish this activity unless closeCustomTouchEvent has been set.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
	 * Screens whose content scrolls sideways can pass true here so that horizontal drags stop
	 * closing the activity.
	 */
	public void setCloseCustomTouchEvent(boolean closeCustomTouchEvent) {
		activityProxy.setCloseCustomTouchEvent(closeCustomTouchEvent);
	}
}
