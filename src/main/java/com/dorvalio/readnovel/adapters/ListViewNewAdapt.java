/*
 * Draws bookshelf rows from lists owned by BookShelfFragment, read on every call rather than
 * copied. For each book it shows title, author (or a local-book label), the last read chapter, a
 * downloading or updated mark, and the cover. The last read chapter is found by matching the
 * book's article id in the fragment's reading records. The row at lastIndex gets a highlighted
 * background.
 */
package com.dorvalio.readnovel.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvalio.readnovel.beans.BFBook;
import com.dorvalio.readnovel.beans.RDBook;
import com.dorvalio.readnovel.common.Constants;
import com.dorvalio.readnovel.common.HCData;
import com.dorvalio.readnovel.fragment.BookShelfFragment;
import com.readnovel.base.sync.img.EasyImageLoader;
import com.xs.webad.R;

/**
 * 书架列表：封面、书名、作者、上次读到的章节、更新或下载中的标记
 */
public class ListViewNewAdapt extends BaseAdapter {
	/** 长按弹出菜单的那一行，-1 为没有 */
	public int lastIndex = -1;

	/**
	 * Owns both the book list and the reading records; getCount and getItem go straight to its
	 * current list.
	 */
	private final BookShelfFragment fragment;
	private final LayoutInflater inflater;

	public ListViewNewAdapt(BookShelfFragment fragment) {
		this.fragment = fragment;
		this.inflater = LayoutInflater.from(fragment.getActivity());
	}

	@Override
	public int getCount() {
		return fragment.getList().size();
	}

	@Override
	public BFBook getItem(int position) {
		return fragment.getList().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.bookshelf_item, parent, false);
		}
		BFBook book = getItem(position);
		// Calling equals on the literal keeps a null source from throwing; it then counts as not
		// local.
		boolean local = "localimport".equals(book.getSource());
		((TextView) convertView.findViewById(R.id.bf_item_title)).setText(book.getTitle());
		((TextView) convertView.findViewById(R.id.bf_item_author)).setText(local ? fragment
				.getString(R.string.bookshelf_local) : book.getAuthor());

		// For example, with records for ids "12" and "34", a book with id "34" gets the second
		// record's chapter title; no match or a null title shows the unread text.
		RDBook rd = lastRead(book.getArticleid());
		((TextView) convertView.findViewById(R.id.bf_item_lastread)).setText(rd != null
				&& rd.getTextTitle() != null ? fragment.getString(R.string.bookshelf_lastread,
				rd.getTextTitle()) : fragment.getString(R.string.bookshelf_unread));

		TextView mark = (TextView) convertView.findViewById(R.id.bf_item_update);
		// A book being downloaded shows the downloading mark even if it also has updates.
		if (HCData.downingBook.containsKey(book.getArticleid())) {
			mark.setText(R.string.bookshelf_downing);
			mark.setVisibility(View.VISIBLE);
		} else if (book.getIsUp() == 1 || book.getUpdatenumber() > 0) {
			mark.setText(R.string.bookshelf_update);
			mark.setVisibility(View.VISIBLE);
		} else {
			// A reused row may still show a mark from another book, so it is hidden here; GONE
			// also frees its space.
			mark.setVisibility(View.GONE);
		}

		// The default cover drawable is passed for rows whose image has not loaded.
		EasyImageLoader.getInstance(Constants.READNOVEL_IMGCACHE).show(book.getImageUrl(),
				(ImageView) convertView.findViewById(R.id.bf_item_cover), R.drawable.bookshelf_cover);
		// Every row resets its background, since a reused row may have been the highlighted one.
		convertView.setBackgroundResource(position == lastIndex ? R.color.bookshelf_item_selected
				: android.R.color.transparent);
		return convertView;
	}

	/**
	 * Linear search returning the first record with this article id; records with a null id are
	 * skipped, and null comes back when none match.
	 */
	private RDBook lastRead(String aid) {
		for (RDBook rd : fragment.getRdlist()) {
			if (rd.getArticleId() != null && rd.getArticleId().equals(aid)) {
				return rd;
			}
		}
		return null;
	}
}
