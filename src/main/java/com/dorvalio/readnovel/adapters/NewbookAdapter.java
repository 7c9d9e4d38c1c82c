package com.dorvalio.readnovel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorvalio.readnovel.beans.NewBook;
import com.xs.webad.R;

import java.util.ArrayList;

/**
 * 搜索结果列表：书名、作者、分类、简介
 */
public class NewbookAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final ArrayList<NewBook> list;

	public NewbookAdapter(Context context, ArrayList<NewBook> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list == null ? new ArrayList<NewBook>() : list;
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
			view = inflater.inflate(R.layout.newbook_item, parent, false);
		}
		NewBook book = list.get(position);
		((TextView) view.findViewById(R.id.newbook_title)).setText(book.getTitle());
		((TextView) view.findViewById(R.id.newbook_author)).setText(book.getAuthor() + "  " + book.getSortname());
		((TextView) view.findViewById(R.id.newbook_intro)).setText(book.getIntro());
		return view;
	}
}
