/*
 * Base adapter for one list and one row layout. It inflates a row only when the list view has none
 * to reuse, then hands the row and its item to the subclass's bind. The list is kept by reference,
 * not copied.
 */
package com.dorvalio.readnovel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * 一份列表、一个条目布局的适配器（列表为 null 时为空）；子类把一条数据填进条目的视图。
 */
public abstract class ItemListAdapter<T> extends BaseAdapter {

	private final LayoutInflater inflater;
	private final ArrayList<T> list;
	private final int layout;

	protected ItemListAdapter(Context context, ArrayList<T> list, int layout) {
		this.inflater = LayoutInflater.from(context);
		// A null list is replaced by an empty one, so getCount returns 0 instead of throwing.
		this.list = list == null ? new ArrayList<T>() : list;
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids move when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A reused row still holds the last item's values; bind runs every time, so it has to set
		// every field.
		if (view == null) {
			// Passing parent with attachToRoot false lets the parent's layout params apply while
			// the list view adds the row itself.
			view = inflater.inflate(layout, parent, false);
		}
		bind(view, list.get(position));
		return view;
	}

	/** 把 item 填进条目的视图 view */
	protected abstract void bind(View view, T item);
}
