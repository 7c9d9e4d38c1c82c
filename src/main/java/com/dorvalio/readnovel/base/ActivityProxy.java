/*
 * Helper owned by each base activity. It starts push and registers the channel string with
 * ApiHandler, reports resume, pause, stop and low memory to StatService and MobclickAgent, and
 * watches touches for a rightward swipe that finishes the activity. The owner must call onCreate
 * before dispatchTouchEvent, because the gesture detector is built there.
 */
package com.dorvalio.readnovel.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.prilelor.core.api.ApiHandler;
import com.dorvalio.readnovel.common.Constants;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.xs.webad.R;

public class ActivityProxy {
	private Activity act;

	/**
	 * 手势监听器
	 */
	private GestureDetector gestureDetector;

	/**
	 * 是否关闭自定义点击事件
	 **/
	private boolean closeCustomTouchEvent;

	/**
	 * 滑动监听器
	 * 
	 */
	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

		private Activity act;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			float vertical = Math.abs(velocityY);
			float doubleHorizontal = Math.abs(2 * velocityX);

			// A fling closes the screen when it is mostly horizontal, faster than 1000 px/s to the
			// right, and moves less than Constants.MIN_DISTANCE vertically. For example, velocityX
			// 1500 and velocityY 600 give 600 < 3000, so it passes.
			if (vertical < doubleHorizontal && velocityX > 1000
					&& Math.abs(e2.getRawY() - e1.getRawY()) < Constants.MIN_DISTANCE) {
				act.finish();
			}

			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			float dx = e2.getRawX() - e1.getRawX();

			float dy = Math.abs(e2.getRawY() - e1.getRawY());

			// A scroll also closes the screen once the finger has moved more than
			// Constants.MIN_DISTANCE to the right with less than 30 px of vertical drift. Leftward
			// moves give a negative dx and never match.
			if (dx > Constants.MIN_DISTANCE && dy < 30) {
				act.finish();
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		public GestureListener(Activity act) {
			super();
			this.act = act;
		}
	}

	public ActivityProxy(Activity act) {
		this.act = act;
	}

	public void dispatchTouchEvent(MotionEvent ev) {

		if (closeCustomTouchEvent) {
			return;
		}

		gestureDetector.onTouchEvent(ev);

	}

	public void onCreate(Bundle savedInstanceState) {
		PushAgent.getInstance(act).onAppStart();

		ApiHandler.onCreate(act,
				act.getResources().getString(R.string.channel));

		gestureDetector = new GestureDetector(this.act, new GestureListener(
				this.act));

	}

	public void onDestroy() {

	}

	public void onLowMemory() {
		StatService.onLowMemory(act);
	}

	public void onPause() {
		MobclickAgent.onPause(act);
		StatService.onPause(act);
	}

	public void onResume() {
		MobclickAgent.onResume(act);
		StatService.onResume(act);

	}

	public void onStop() {
		ApiHandler.onStop(act);
		StatService.onStop(act);
	}

	public void setCloseCustomTouchEvent(boolean closeCustomTouchEvent) {
		this.closeCustomTouchEvent = closeCustomTouchEvent;
	}
}
