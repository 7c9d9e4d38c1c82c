/*
 * Fills the newbook_item layout for one search result with its title, author with category, and
 * introduction; list storage and view reuse come from ItemListAdapter.
 */
package com.dorvalio.readnovel.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dorvalio.readnovel.beans.NewBook;
import com.xs.webad.R;

import java.util.ArrayList;

/**
 * 搜索结果列表：书名、作者、分类、简介
 */
public class NewbookAdapter extends ItemListAdapter<NewBook> {

	public NewbookAdapter(Context context, ArrayList<NewBook> list) {
		super(context, list, R.layout.newbook_item);
	}

	/**
	 * Author and category share one text view with two spaces between; a null value shows as the
	 * text null through string concatenation.
	 */
	@Override
	protected void bind(View view, NewBook book) {
		((TextView) view.findViewById(R.id.newbook_title)).setText(book.getTitle());
		((TextView) view.findViewById(R.id.newbook_author)).setText(book.getAuthor() + "  " + book.getSortname());
		((TextView) view.findViewById(R.id.newbook_intro)).setText(book.getIntro());
	}
}
