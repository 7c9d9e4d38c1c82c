/*
 * Fills the shuping_item layout for one review with its user name, time and content, taken from
 * the bean as they are; list storage and view reuse come from ItemListAdapter.
 */
package com.dorvalio.readnovel.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dorvalio.readnovel.beans.Shuping_maininfo;
import com.xs.webad.R;

import java.util.ArrayList;

/**
 * 书评列表的条目：用户名、时间、内容
 */
public class AdapterForLinearLayout extends ItemListAdapter<Shuping_maininfo> {

	public AdapterForLinearLayout(Context context, ArrayList<Shuping_maininfo> list) {
		// A null list becomes an empty one in the superclass, so the adapter then shows no rows.
		super(context, list, R.layout.shuping_item);
	}

	@Override
	protected void bind(View view, Shuping_maininfo info) {
		((TextView) view.findViewById(R.id.shuping_item_user)).setText(info.getUsername());
		((TextView) view.findViewById(R.id.shuping_item_time)).setText(info.getTime());
		((TextView) view.findViewById(R.id.shuping_item_content)).setText(info.getContent());
	}
}
