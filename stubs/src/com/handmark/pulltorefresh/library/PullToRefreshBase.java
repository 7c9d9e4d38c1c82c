/*
 * Small working replacement for the Android-PullToRefresh library's PullToRefreshBase (no served
 * package): a vertical layout holding a header line and the refreshable view; pulling down while
 * the view is at its top shows the header, and letting go far enough calls the OnRefreshListener
 * until onRefreshComplete(). Views declared inside it in XML go into the refreshable view.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final float FRICTION = 2.0f;

	private final TextView header;
	private final T refreshableView;
	private final int headerHeight;
	private OnRefreshListener<T> onRefreshListener;
	private boolean refreshing;
	private boolean dragging;
	private float lastY;
	private float initialY;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		headerHeight = (int) (50 * context.getResources().getDisplayMetrics().density);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setText("下拉刷新");
		header.setVisibility(GONE);
		super.addView(header, -1, new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));
		refreshableView = createRefreshableView(context, attrs);
		super.addView(refreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its top, so a pull down means refresh. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
	}

	public final boolean isRefreshing() {
		return refreshing;
	}

	/**
	 * The header is hidden at once, where the library scrolls it back out of sight with an
	 * animation.
	 */
	public final void onRefreshComplete() {
		refreshing = false;
		header.setText("下拉刷新");
		header.setVisibility(GONE);
	}

	/** Views added from XML go into the refreshable view, as in the library. */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// A refreshable view that is not a ViewGroup takes the child into this layout here, where
		// the library throws UnsupportedOperationException.
		if (refreshableView instanceof ViewGroup) {
			((ViewGroup) refreshableView).addView(child, index, params);
		} else {
			super.addView(child, index, params);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = initialY = event.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!refreshing && isReadyForPull() && event.getY() - lastY > 0) {
				dragging = true;
			}
			lastY = event.getY();
			break;
		default:
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = initialY = event.getY();
			return isReadyForPull();
		case MotionEvent.ACTION_MOVE:
			if (refreshing) {
				return false;
			}
			// Here the header only shows and changes its text; unlike the library, nothing scrolls
			// with the pull.
			float pulled = (event.getY() - initialY) / FRICTION;
			if (pulled > 0) {
				header.setVisibility(VISIBLE);
				header.setText(pulled >= headerHeight ? "松开刷新" : "下拉刷新");
			} else {
				header.setVisibility(GONE);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			if (!refreshing && (event.getY() - initialY) / FRICTION >= headerHeight) {
				refreshing = true;
				header.setText("正在刷新...");
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh(this);
				}
			} else if (!refreshing) {
				header.setVisibility(GONE);
			}
			return true;
		default:
			return false;
		}
	}
}
