/*
 * Reads a local txt or umd book page by page. LoadBookTask checks the file in the background,
 * reads the saved catalog by aid, and if there is none runs the formatter once and reads again. On
 * the main thread it then opens the chapter matching textid at offset beg. showChapter asks the
 * formatter for one chapter's UTF-8 bytes, splits the decoded text into pages of at most PAGE_SIZE
 * characters, and picks the page holding the byte offset. The buttons move through pages and
 * chapters, and onPause stores the chapter and the page start as a byte offset.
 */
package com.xs.cn.activitys;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalio.readnovel.base.AbstractBaseActivity;
import com.dorvalio.readnovel.beans.Chapterinfo;
import com.dorvalio.readnovel.beans.RDBook;
import com.dorvalio.readnovel.beans.Shubenmulu;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.db.LastReadTable;
import com.dorvalio.readnovel.formatter.AbstractFormatter;
import com.dorvalio.readnovel.formatter.FormatterResult;
import com.dorvalio.readnovel.formatter.TxtFormatter;
import com.dorvalio.readnovel.formatter.UmdFormatter;
import com.dorvalio.readnovel.utils.ScanLocalFolderTools;
import com.dorvalio.readnovel.utils.Util;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.LogUtils;
import com.readnovel.base.util.ViewUtils;
import com.xs.webad.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * 本地书籍阅读页（txt、umd）。
 * extra：aid 书籍id，bookURL 文件路径，fileType 文件类型，textid 章节id（没有时从第一章开始），
 * beg 章内位置（UTF-8 字节偏移）。第一次打开时解析整本书，目录用 Util.write 保存，以后用 Util.read 读回；
 * 离开时把当前章节和位置记入 LastReadTable，书架据此回到上次阅读的地方。
 */
public class ReadbookDown extends AbstractBaseActivity implements OnClickListener {
	/** 每页的最多字数 */
	private static final int PAGE_SIZE = 800;

	private String aid;
	private String bookURL;
	/**
	 * Only carried into the saved last-read record; the book is actually read from bookURL.
	 */
	private String bookFile;
	private String textid;
	private int beg;
	private AbstractFormatter formatter;
	private ArrayList<Chapterinfo> mulu;
	/**
	 * Stays -1 until the first chapter opens. onClick and saveLastRead do nothing while it is
	 * negative, which also keeps them away from mulu before it is loaded.
	 */
	private int chapterIndex = -1;
	private String chapterText;
	/** 本章各页开头在 chapterText 中的位置 */
	private ArrayList<Integer> pages = new ArrayList<Integer>();
	/**
	 * Index into pages of the page on screen.
	 */
	private int page;

	private TextView titleView;
	private TextView contentView;
	private TextView pageView;
	private ScrollView scrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.readbookdown);
		titleView = (TextView) findViewById(R.id.readbookdown_title);
		contentView = (TextView) findViewById(R.id.readbookdown_content);
		pageView = (TextView) findViewById(R.id.readbookdown_page);
		scrollView = (ScrollView) findViewById(R.id.readbookdown_scroll);
		findViewById(R.id.readbookdown_back).setOnClickListener(this);
		findViewById(R.id.readbookdown_pre).setOnClickListener(this);
		findViewById(R.id.readbookdown_next).setOnClickListener(this);

		aid = getIntent().getStringExtra("aid");
		bookURL = getIntent().getStringExtra("bookURL");
		bookFile = getIntent().getStringExtra("bookFile");
		textid = getIntent().getStringExtra("textid");
		beg = getIntent().getIntExtra("beg", 0);
		titleView.setText(getIntent().getStringExtra("title"));
		String fileType = getIntent().getStringExtra("fileType");
		// Without a fileType extra the type comes from the path; anything but UMD is read as txt.
		if (fileType == null || fileType.length() == 0) {
			fileType = ScanLocalFolderTools.getFileType(bookURL);
		}
		formatter = ScanLocalFolderTools.TYPE_UMD.equals(fileType) ? new UmdFormatter()
				: new TxtFormatter();
		formatter.setArticleid(aid);
		// A null path leaves the formatter without a file, which LoadBookTask reports as file not
		// found.
		if (bookURL != null) {
			formatter.setBookfile(new File(bookURL));
		}
		new LoadBookTask(this).execute();
	}

	/** 读目录，没有时先解析书籍文件；返回 null 成功，否则为失败提示 */
	private static class LoadBookTask extends EasyTask<ReadbookDown, Void, Void, String> {

		public LoadBookTask(ReadbookDown caller) {
			super(caller);
		}

		@Override
		public String doInBackground(Void... params) {
			// Runs on a worker thread; caller.mulu is written here and only read from
			// onPostExecute onward.
			AbstractFormatter formatter = caller.formatter;
			if (caller.aid == null || formatter.getBookfile() == null
					|| !formatter.getBookfile().exists()) {
				return "打开失败,找不到指定文件!";
			}
			Shubenmulu shubenmulu = Util.read(caller.aid);
			// A missing or empty catalog triggers a full parse. A nonzero status from formatFile
			// is returned as the error text.
			if (shubenmulu == null || shubenmulu.getMulist() == null
					|| shubenmulu.getMulist().isEmpty()) {
				FormatterResult result = formatter.formatFile();
				if (result.getFormatterStatus() != 0) {
					return result.getFormatterMessage();
				}
				// formatFile's result supplies only a status and message here; the chapter list
				// comes from reading the stored catalog again.
				shubenmulu = Util.read(caller.aid);
			}
			if (shubenmulu == null || shubenmulu.getMulist() == null
					|| shubenmulu.getMulist().isEmpty()) {
				return "解析失败";
			}
			caller.mulu = shubenmulu.getMulist();
			return null;
		}

		@Override
		public void onPostExecute(String message) {
			if (caller.isFinishing()) {
				return;
			}
			// Any error text closes the page after a toast.
			if (message != null) {
				ViewUtils.toastOnUI(caller, message, Toast.LENGTH_SHORT);
				caller.finish();
				return;
			}
			// 找不到 textid 时从第一章开头读
			int index = 0;
			int posi = 0;
			for (int i = 0; i < caller.mulu.size(); i++) {
				// equals is called on the entry id, so textid may be null; each entry's id must
				// not be.
				if (caller.mulu.get(i).getId().equals(caller.textid)) {
					index = i;
					posi = caller.beg;
					break;
				}
			}
			caller.showChapter(index, posi, false);
		}
	}

	/** 打开第 index 章，翻到含 posi（UTF-8 字节偏移）的一页；toEnd 时翻到最后一页 */
	private void showChapter(int index, int posi, boolean toEnd) {
		Chapterinfo chapter = mulu.get(index);
		try {
			// openbook fills the chapter's byte buffer. Only the first getLen() bytes are decoded;
			// anything past that in the backing array is ignored.
			formatter.openbook(formatter.getBookfile(), index, posi, 0, chapter);
			ByteBuffer bytes = chapter.getCurChapterBytes();
			chapterText = new String(bytes.array(), 0, chapter.getLen(), "UTF-8");
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			ViewUtils.toastOnUI(this, "解析失败", Toast.LENGTH_SHORT);
			return;
		}
		chapterIndex = index;
		pages.clear();
		int start = 0;
		// Each page holds at most PAGE_SIZE characters and is cut just after the last newline
		// before the limit, if that newline lies past the page's midpoint; otherwise it is cut at
		// the limit. With 2000 characters and a newline at 650, page 0 ends at 651 and page 1 runs
		// to 1451. An empty chapter still gets one page starting at 0.
		do {
			pages.add(start);
			int end = Math.min(start + PAGE_SIZE, chapterText.length());
			if (end < chapterText.length()) {
				int nl = chapterText.lastIndexOf('\n', end);
				if (nl > start + PAGE_SIZE / 2) {
					end = nl + 1;
				}
			}
			start = end;
		} while (start < chapterText.length());
		page = 0;
		if (toEnd) {
			page = pages.size() - 1;
		} else {
			// Advances while the next page starts at or before the saved byte offset, landing on
			// the page that holds posi. If page starts are chars 0 and 800 of 3-byte text, the
			// second begins at byte 2400, so posi 2000 stays on page 0.
			while (page + 1 < pages.size() && byteOffset(pages.get(page + 1)) <= posi) {
				page++;
			}
		}
		showPage();
	}

	private void showPage() {
		// The last page runs to the end of the text; every other page ends where the next one
		// starts.
		int end = page + 1 < pages.size() ? pages.get(page + 1) : chapterText.length();
		Chapterinfo chapter = mulu.get(chapterIndex);
		titleView.setText(chapter.getTitle());
		contentView.setText(chapterText.substring(pages.get(page), end));
		pageView.setText((chapterIndex + 1) + "/" + mulu.size() + "章  " + (page + 1) + "/"
				+ pages.size() + "页");
		// Each newly shown page is scrolled back to the top.
		scrollView.scrollTo(0, 0);
	}

	/**
	 * Converts a char index to the UTF-8 byte length of the text before it, the unit of beg. Two
	 * 3-byte characters, for example, give 6. If encoding fails, the char index itself is
	 * returned.
	 */
	private int byteOffset(int charIndex) {
		try {
			return chapterText.substring(0, charIndex).getBytes("UTF-8").length;
		} catch (Exception e) {
			return charIndex;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.readbookdown_back:
			finish();
			break;
		case R.id.readbookdown_next:
			if (chapterIndex < 0) {
				break;
			}
			if (page + 1 < pages.size()) {
				page++;
				showPage();
			} else if (chapterIndex + 1 < mulu.size()) {
				// Moving forward into another chapter starts it at its first page; moving back
				// opens the previous chapter at its last page.
				showChapter(chapterIndex + 1, 0, false);
			} else {
				ViewUtils.toastOnUI(this, "已经是最后一页了", Toast.LENGTH_SHORT);
			}
			break;
		case R.id.readbookdown_pre:
			if (chapterIndex < 0) {
				break;
			}
			if (page > 0) {
				page--;
				showPage();
			} else if (chapterIndex > 0) {
				showChapter(chapterIndex - 1, 0, true);
			} else {
				ViewUtils.toastOnUI(this, "已经是第一页了", Toast.LENGTH_SHORT);
			}
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveLastRead();
	}

	/** 记下当前章节和页首位置，书架再打开时回到这里 */
	private void saveLastRead() {
		if (chapterIndex < 0) {
			return;
		}
		Chapterinfo chapter = mulu.get(chapterIndex);
		RDBook rd = new RDBook();
		rd.setArticleId(aid);
		rd.setTextId(chapter.getId());
		rd.setTextTitle(chapter.getTitle());
		rd.setBookFile(bookFile);
		// The page start is stored as a byte offset, so reopening with beg lands on the same page
		// as long as the paging is unchanged.
		rd.setPosi(byteOffset(pages.get(page)));
		User user = UserHelper.getInstance().getUser();
		// Logged-out readers are saved under "-1".
		String uid = "-1";
		if (user != null && user.getUid() != null) {
			uid = user.getUid();
		}
		LastReadTable lt = new LastReadTable(this);
		try {
			lt.open();
			lt.saveLastBook(rd, uid);
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
		} finally {
			// close runs even when open or saveLastBook throws.
			lt.close();
		}
	}
}
