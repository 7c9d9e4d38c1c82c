/*
 * Builds a share message from the book title and, when they are set, the chapter name and book id.
 * It then opens the system chooser with a plain-text send intent.
 */
package com.dorvalio.readnovel.common;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * 阅读页的分享按钮：分享正在读的书和章节。章节加载后由 GetTextRunnable 更新书号和章节名。
 */
public class ReadBookShareListener implements View.OnClickListener {
	private Activity activity;
	private String bookTitle;
	private String aId;
	private String chapterName;

	public ReadBookShareListener(Activity activity, String bookTitle) {
		this.activity = activity;
		this.bookTitle = bookTitle;
	}

	public void setAId(String aId) {
		this.aId = aId;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	@Override
	public void onClick(View v) {
		// Example: title A, chapter C and id 7 give 我正在读《A》 C（书号7），一起来看吧！; any part that is unset
		// is simply left out.
		StringBuilder text = new StringBuilder("我正在读《");
		text.append(bookTitle == null ? "" : bookTitle).append("》");
		if (chapterName != null) {
			text.append(" ").append(chapterName);
		}
		if (aId != null) {
			text.append("（书号").append(aId).append("）");
		}
		text.append("，一起来看吧！");
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The subject is the raw title and is null when the listener was built without one.
		intent.putExtra(Intent.EXTRA_SUBJECT, bookTitle);
		intent.putExtra(Intent.EXTRA_TEXT, text.toString());
		activity.startActivity(Intent.createChooser(intent, "分享到"));
	}
}
