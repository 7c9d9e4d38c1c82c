package com.dorvalio.readnovel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorvalio.readnovel.beans.Shuping_maininfo;
import com.xs.webad.R;

import java.util.ArrayList;

/**
 * 书评列表的条目：用户名、时间、内容
 */
public class AdapterForLinearLayout extends BaseAdapter {

	private final LayoutInflater inflater;
	private final ArrayList<Shuping_maininfo> list;

	public AdapterForLinearLayout(Context context, ArrayList<Shuping_maininfo> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list == null ? new ArrayList<Shuping_maininfo>() : list;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.shuping_item, parent, false);
		}
		Shuping_maininfo info = list.get(position);
		((TextView) view.findViewById(R.id.shuping_item_user)).setText(info.getUsername());
		((TextView) view.findViewById(R.id.shuping_item_time)).setText(info.getTime());
		((TextView) view.findViewById(R.id.shuping_item_content)).setText(info.getContent());
		return view;
	}
}
