/*
 * Lays out an optional header, one view per adapter item and an optional footer, top to bottom, in
 * a vertical LinearLayout. Each setter stores its part and then rebuilds all children, so the
 * setters can be called in any order.
 */
package com.dorvalio.readnovel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.dorvalio.readnovel.adapters.AdapterForLinearLayout;

/**
 * 用LinearLayout显示的列表（可放在ScrollView中）：头部、各条目、尾部依次排列。
 */
public class LinearLayoutForListView extends LinearLayout {

	private View headerView;
	private View footerView;
	private AdapterForLinearLayout adapter;

	public LinearLayoutForListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public LinearLayoutForListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void addHeaderView(View view) {
		headerView = view;
		bindViews();
	}

	public void addFooterView(View view) {
		footerView = view;
		bindViews();
	}

	public void setAdapter(AdapterForLinearLayout adapter) {
		this.adapter = adapter;
		bindViews();
	}

	private void bindViews() {
		// Clearing first is needed because the header and footer views are added again on each
		// rebuild, and adding a view that still has a parent throws.
		removeAllViews();
		if (headerView != null) {
			addView(headerView);
		}
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				// A null convertView means the adapter builds a new row each time and nothing is
				// recycled.
				addView(adapter.getView(i, null, this));
			}
		}
		if (footerView != null) {
			addView(footerView);
		}
	}
}
