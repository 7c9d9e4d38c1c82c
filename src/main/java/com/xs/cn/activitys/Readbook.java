/*
 * Reads a book online, one chapter at a time. onCreate starts DownloadCatalogTask; on
 * MSG_CATALOG_OK, setMulu builds muluMap with previous/next links and openChapter loads the
 * requested chapter through GetTextRunnable. GetTextRunnable receives this activity and handler
 * and is told which code (MSG_SHOW or MSG_SHOW_AT_MARK) to send. showChapter then renders the
 * chapter in PageWidget, saves the reading position, and starts a preload of the next chapter that
 * has no handler. mulu, muluMap, rd and fileName are volatile, so writes from another thread, for
 * example through the public setters, are seen by handler code running on the main looper.
 */
package com.xs.cn.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalio.readnovel.base.AbstractBaseActivity;
import com.dorvalio.readnovel.beans.Chapterinfo;
import com.dorvalio.readnovel.beans.RDBook;
import com.dorvalio.readnovel.beans.Shubenmulu;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.ReadBookShareListener;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.db.LastReadTable;
import com.dorvalio.readnovel.task.CatalogUpdateTask;
import com.dorvalio.readnovel.task.DownloadCatalogTask;
import com.dorvalio.readnovel.threads.GetTextRunnable;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.dorvalio.readnovel.utils.EnterBookContent;
import com.dorvalio.readnovel.utils.Util;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.LogUtils;
import com.readnovel.base.util.StringUtils;
import com.xs.webad.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * 在线阅读页：按目录加载章节（GetTextRunnable），翻页、上一章/下一章、目录，记下读到的位置。
 * 启动参数：aid、textid（空时从第一章起）、isVip、beg（章内位置）、title、source。
 */
public class Readbook extends AbstractBaseActivity {
	/** 章节已就绪，从章首显示（EnterBookContent.backToReaderPage 也发它） */
	public static final int MSG_SHOW = 11;
	/** 章节已就绪，从启动时带的位置 beg 显示 */
	public static final int MSG_SHOW_AT_MARK = 12;
	/** 目录已就绪 / 目录加载失败（DownloadCatalogTask） */
	private static final int MSG_CATALOG_OK = 1;
	private static final int MSG_CATALOG_ERR = 2;

	/**
	 * Launch extras, read once in onCreate. textId then always holds the chapter being shown or
	 * loaded, and beg is only the start offset applied by MSG_SHOW_AT_MARK.
	 */
	private String aid;
	private String textId;
	private int isVip;
	private int beg;
	private String bookTitle;
	private String source;

	/**
	 * Replaced together by setMulu. muluMap maps a chapter id to its entry, whose previous/next
	 * links drive preChapter, nextChapter and preloading.
	 */
	private volatile Shubenmulu mulu;
	private volatile HashMap<String, Chapterinfo> muluMap;
	/**
	 * The chapter most recently prepared. showChapter reads its title and text, and saveLastRead
	 * stores it only when its code is "1".
	 */
	private volatile RDBook rd;
	/**
	 * Path of the cached chapter file. showChapter prefers its contents over rd's own text
	 * whenever Util.readChapterFile returns non-null.
	 */
	private volatile String fileName;
	private String chapterTitle;

	private PageWidget pageWidget;
	private TextView titleView;
	private TextView msgView;
	private ReadBookShareListener shareListener;

	/**
	 * Bound explicitly to the main looper, so a message posted from any thread is handled on the
	 * UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			case MSG_CATALOG_OK:
				// The catalog is read back from local storage by aid, not taken from the message,
				// and only then is the chapter opened.
				setMulu(Util.read(aid));
				openChapter();
				break;
			case MSG_CATALOG_ERR:
				showMessage(getString(R.string.reading_catalog_failed));
				break;
			case MSG_SHOW:
				showChapter(0);
				break;
			case MSG_SHOW_AT_MARK:
				showChapter(beg);
				break;
			case 5500:
				// 章节不在缓存里：加载它，好了以后发 arg1（11 或 12）
				String id = (String) msg.obj;
				// The chapter's vip flag comes from muluMap when the chapter is listed, otherwise
				// from the launch isVip. arg1 becomes the code sent once the chapter is ready.
				loadChapter(id, vipOf(id, isVip), msg.arg1);
				break;
			case 13:
				showMessage(getString(R.string.reading_chapter_failed));
				break;
			case 14:
				showMessage(getString(R.string.network_err));
				break;
			case 20:
			case 21:
				// For 20 and 21 the text comes from rd.getOrderMsg() when rd is set, else the
				// generic chapter failure text.
				showMessage(rd != null ? rd.getOrderMsg() : getString(R.string.reading_chapter_failed));
				break;
			case 41:
				showMessage(getString(R.string.reading_vip_chapter));
				break;
			case 54:
				// 已是最后一页
				msgView.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 翻页用横向滑动，关掉滑动返回
		setCloseCustomTouchEvent(true);
		setContentView(R.layout.readbook);
		Intent intent = getIntent();
		aid = intent.getStringExtra("aid");
		textId = intent.getStringExtra("textid");
		isVip = intent.getIntExtra("isVip", 0);
		beg = intent.getIntExtra("beg", 0);
		bookTitle = intent.getStringExtra("title");
		source = intent.getStringExtra("source");

		titleView = (TextView) findViewById(R.id.readbook_chapter_title);
		msgView = (TextView) findViewById(R.id.readbook_msg);
		// Inserted at index 0, so the frame's other children draw over it.
		pageWidget = new PageWidget(this);
		((FrameLayout) findViewById(R.id.readbook_content)).addView(pageWidget, 0);
		shareListener = new ReadBookShareListener(this, bookTitle);
		findViewById(R.id.readbook_share).setOnClickListener(shareListener);
		findViewById(R.id.readbook_pre).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				preChapter();
			}
		});
		findViewById(R.id.readbook_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				nextChapter();
			}
		});
		findViewById(R.id.readbook_mulu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(Readbook.this, BfMLActivity.class);
				it.putExtra("aid", aid);
				it.putExtra("textid", textId);
				it.putExtra("title", bookTitle);
				startActivity(it);
			}
		});
		titleView.setText(bookTitle);
		// The loading text stays until showChapter hides it or an error message replaces it.
		showMessage(getString(R.string.reading_loading));
		// 目录先就绪（本地有就用本地的，没有从服务器取），再加载章节
		new DownloadCatalogTask(this, aid, handler, MSG_CATALOG_OK, MSG_CATALOG_ERR, false).execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The position is saved on every pause; saveLastRead itself does nothing until a chapter
		// with code "1" is ready.
		saveLastRead();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume down turns forward and volume up turns back. Returning true keeps the system from
		// also changing the volume.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			pageWidget.doVolumeEvent(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 打开启动时指定的章节，没有指定时打开第一章 */
	private void openChapter() {
		// A blank textId means start at the beginning: take the first catalog entry and reset beg,
		// so an offset meant for some other chapter is not applied.
		if (StringUtils.isBlank(textId) && mulu != null && !mulu.getMulist().isEmpty()) {
			textId = mulu.getMulist().get(0).getId();
			beg = 0;
		}
		// Still blank here means the catalog was missing or empty, which is reported as a catalog
		// failure.
		if (StringUtils.isBlank(textId)) {
			showMessage(getString(R.string.reading_catalog_failed));
			return;
		}
		loadChapter(textId, vipOf(textId, isVip), MSG_SHOW_AT_MARK);
	}

	/** 在后台加载一章，就绪后 GetTextRunnable 发 code */
	private void loadChapter(String id, int vip, int code) {
		// textId is updated before loading, so nextChapter and preChapter step from the chapter
		// being fetched, not the one last shown.
		textId = id;
		showMessage(getString(R.string.reading_loading));
		ArrayList<Chapterinfo> list = mulu != null ? mulu.getMulist() : null;
		EasyTask.addTask(new GetTextRunnable(aid, id, code, vip, this, handler, false,
				shareListener, list));
	}

	/**
	 * Falls back to def when the catalog is not ready or does not list id.
	 */
	private int vipOf(String id, int def) {
		HashMap<String, Chapterinfo> map = muluMap;
		if (map != null && map.get(id) != null) {
			return map.get(id).getIs_vip();
		}
		return def;
	}

	private void showMessage(String text) {
		msgView.setText(text);
		msgView.setVisibility(View.VISIBLE);
	}

	/** 显示 GetTextRunnable 缓存下来的章节文件（标题、换行、正文，异或编码） */
	private void showChapter(int posi) {
		// rd is read into a local once, so the whole method works on one chapter object even if
		// the field is replaced meanwhile.
		RDBook book = rd;
		if (book == null) {
			showMessage(getString(R.string.reading_chapter_failed));
			return;
		}
		String title = book.getTextTitle();
		String text = book.getText();
		String content = Util.readChapterFile(fileName);
		if (content != null) {
			// The cached file holds the title, a CRLF, then the body. For example "Ch1\r\nText"
			// gives title "Ch1" and body "Text". Without a CRLF the whole file is body and rd's
			// title stays.
			int i = content.indexOf("\r\n");
			if (i >= 0) {
				title = content.substring(0, i);
				text = content.substring(i + 2);
			} else {
				text = content;
			}
		}
		// textId is taken from the chapter actually shown, so the next-chapter lookup below and
		// saveLastRead refer to it.
		textId = book.getTextId();
		chapterTitle = title;
		titleView.setText(title);
		msgView.setVisibility(View.GONE);
		// A null body shows as an empty page; setContent clamps posi into the text.
		pageWidget.setContent(text == null ? "" : text, posi);
		saveLastRead();
		// 预加载下一章
		HashMap<String, Chapterinfo> map = muluMap;
		Chapterinfo cur = map != null ? map.get(textId) : null;
		// The next entry comes from the links set by setMulu. The last listed chapter has no
		// nextid, so nothing is preloaded for it.
		Chapterinfo next = cur != null && cur.getNextid() != null ? map.get(cur.getNextid()) : null;
		if (next != null) {
			book.setNextId(next.getId());
			book.setNextVip(next.getIs_vip());
			loadNextChapter();
		}
	}

	/** 记下读到的章节和位置，书架从这里再打开 */
	private void saveLastRead() {
		RDBook book = rd;
		// Only a chapter whose code is "1" is stored; any other code leaves the previously saved
		// position untouched.
		if (book == null || !"1".equals(book.getCode()) || pageWidget == null) {
			return;
		}
		try {
			book.setArticleId(aid);
			// The stored position is the character index where the current page starts within the
			// body.
			book.setPosi(pageWidget.getPosition());
			book.setIsVip(vipOf(book.getTextId(), book.getIsVip()));
			User user = UserHelper.getInstance().getUser();
			// Logged-out readers are stored under "-1", the same key Novel_sbxxy uses when it
			// reads the last-read row.
			String uid = user != null && user.getUid() != null ? user.getUid() : "-1";
			LastReadTable table = new LastReadTable(this);
			table.open();
			table.saveLastBook(book, uid);
			table.close();
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
		}
	}

	/** 下一章：目录里有就去，没有就查一下有没有新章节 */
	void nextChapter() {
		HashMap<String, Chapterinfo> map = muluMap;
		Chapterinfo cur = map != null ? map.get(textId) : null;
		// With no next entry, CatalogUpdateTask is started only when textId is the chapter rd
		// holds. Otherwise, for example while another chapter is still loading, the last-chapter
		// toast is shown.
		Chapterinfo next = cur != null && cur.getNextid() != null ? map.get(cur.getNextid()) : null;
		if (next != null) {
			EnterBookContent.backToReaderPage(this, aid, next.getId(), next.getIs_vip(), false,
					map, handler);
		} else if (rd != null && textId != null && textId.equals(rd.getTextId())) {
			new CatalogUpdateTask(this, aid, true).execute();
		} else {
			Toast.makeText(this, getString(R.string.reading_last_chapter), Toast.LENGTH_SHORT).show();
		}
	}

	/** 上一章 */
	void preChapter() {
		HashMap<String, Chapterinfo> map = muluMap;
		Chapterinfo cur = map != null ? map.get(textId) : null;
		// setMulu gives the first entry no preid, so from the first chapter this falls through to
		// the first-chapter toast.
		Chapterinfo pre = cur != null && cur.getPreid() != null ? map.get(cur.getPreid()) : null;
		if (pre != null) {
			EnterBookContent.backToReaderPage(this, aid, pre.getId(), pre.getIs_vip(), false, map,
					handler);
		} else {
			Toast.makeText(this, getString(R.string.reading_first_chapter), Toast.LENGTH_SHORT).show();
		}
	}

	/** 在后台预加载 rd 的下一章（rd.getNextId()）到缓存 */
	public void loadNextChapter() {
		RDBook book = rd;
		// There is nothing to preload without rd, or when showChapter found no next chapter and
		// left nextId blank.
		if (book == null || StringUtils.isBlank(book.getNextId())) {
			return;
		}
		ArrayList<Chapterinfo> list = mulu != null ? mulu.getMulist() : null;
		// Unlike loadChapter, this passes code 0 and no handler, so the fetch is not tied to any
		// display message.
		EasyTask.addTask(new GetTextRunnable(aid, book.getNextId(), 0, book.getNextVip(), this,
				null, false, shareListener, list));
	}

	/** 换上新目录，并把相邻章节连起来（上一章、下一章） */
	public void setMulu(Shubenmulu mu) {
		// A catalog without a list is ignored, and the previous mulu and muluMap stay in place.
		if (mu == null || mu.getMulist() == null) {
			return;
		}
		ArrayList<Chapterinfo> list = mu.getMulist();
		HashMap<String, Chapterinfo> map = new HashMap<String, Chapterinfo>();
		// Each entry gets its successor's id and vip flag as next, and the successor gets this id
		// as previous. For ids A, B, C: A.next=B, B.pre=A, B.next=C, C.pre=B. If an id repeats,
		// the map keeps the later entry.
		for (int i = 0; i < list.size(); i++) {
			Chapterinfo item = list.get(i);
			if (i + 1 < list.size()) {
				Chapterinfo nextItem = list.get(i + 1);
				item.setNextid(nextItem.getId());
				item.setNextvip(nextItem.getIs_vip());
				nextItem.setPreid(item.getId());
			}
			map.put(item.getId(), item);
		}
		// muluMap is assigned only after it is fully built, so no reader ever sees a half-filled
		// map.
		mulu = mu;
		muluMap = map;
	}

	public HashMap<String, Chapterinfo> getMuluMap() {
		return muluMap;
	}

	public RDBook getRd() {
		return rd;
	}

	public void setRd(RDBook rd) {
		this.rd = rd;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public PageWidget getPageWidget() {
		return pageWidget;
	}

	public Handler getHandler() {
		return handler;
	}

	public String getSource() {
		return source;
	}

	public String getChapterTitle() {
		return chapterTitle;
	}

	/**
	 * 一页一页显示本章正文。向后翻到章末进入下一章，向前翻到章首进入上一章；点右半边向后，左半边向前。
	 */
	public static class PageWidget extends TextView {
		/**
		 * The context must be a Readbook: the constructor casts it, and turning past either end of
		 * a chapter calls its nextChapter or preChapter.
		 */
		private Readbook reader;
		private String content = "";
		/**
		 * begin and end are character indexes into content for the page on screen. end is
		 * exclusive and recomputed by every showPage.
		 */
		private int begin;
		private int end;
		/** 向后翻过的页的起点，向前翻时退回去 */
		private LinkedList<Integer> history = new LinkedList<Integer>();

		public PageWidget(Context context) {
			super(context);
			reader = (Readbook) context;
			setTextSize(18);
			setLineSpacing(0, 1.2f);
			setPadding(24, 16, 24, 16);
			setTextColor(0xFF333333);
		}

		public void setContent(String text, int posi) {
			content = text;
			// The start is clamped to 0..length. For example, posi 5000 on a 3000-character text
			// starts at 3000 and shows an empty final page.
			begin = Math.max(0, Math.min(posi, content.length()));
			// Page history from the previous text is dropped, so turning back cannot jump to
			// offsets that belong to another chapter.
			history.clear();
			showPage();
		}

		/** 当前页在本章正文里的起点 */
		public int getPosition() {
			return begin;
		}

		/** 翻页：true 向后，false 向前 */
		public void doVolumeEvent(boolean next) {
			if (next) {
				// Turning forward pushes the current start, so the next backward turn returns
				// exactly here; at the end of the text it asks for the next chapter.
				if (end < content.length()) {
					history.push(begin);
					begin = end;
					showPage();
				} else {
					reader.nextChapter();
				}
			} else {
				if (begin > 0) {
					// Without history, for example after opening at a saved position, the previous
					// page is estimated as columns times rows characters back, such as 16*20=320
					// before begin, clamped at 0.
					begin = history.isEmpty() ? Math.max(0, begin - columns() * rows()) : history.pop();
					showPage();
				} else {
					reader.preChapter();
				}
			}
		}

		private void showPage() {
			end = pageEnd(begin);
			setText(content.substring(begin, end));
		}

		private int columns() {
			int w = getWidth() - getPaddingLeft() - getPaddingRight();
			// Characters per line is usable width divided by text size in pixels, at least 1.
			// Before layout, when the width is 0, it falls back to 16.
			return w > 0 ? Math.max(1, (int) (w / getTextSize())) : 16;
		}

		private int rows() {
			int h = getHeight() - getPaddingTop() - getPaddingBottom();
			// Lines per page is usable height over line height, at least 1, or 20 before layout.
			return h > 0 ? Math.max(1, h / getLineHeight()) : 20;
		}

		/** 从 from 起一页能放下的正文的终点（按一字一格、换行另起一行估算） */
		private int pageEnd(int from) {
			// Counts wrapped rows: a newline starts a new row, CR is skipped, and a character past
			// cols wraps onto a new row. The loop stops at the character that would begin row
			// number rows, leaving it for the next page. With cols 2, rows 2 and "abcde": a and b
			// fill row 0, c wraps to row 1, d fits, and e would start row 2, so the end is 4.
			int cols = columns();
			int rows = rows();
			int row = 0;
			int col = 0;
			int i = from;
			while (i < content.length()) {
				char c = content.charAt(i);
				if (c == '\n') {
					row++;
					col = 0;
				} else if (c != '\r') {
					col++;
					if (col > cols) {
						row++;
						col = 1;
					}
				}
				if (row >= rows) {
					break;
				}
				i++;
			}
			// Guarantees at least one character of progress while text remains, so forward paging
			// never stalls on an empty page.
			return Math.max(i, Math.min(from + 1, content.length()));
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// A new size changes columns and rows, so the stored page starts no longer match. They
			// are cleared and the page is laid out again from begin.
			history.clear();
			showPage();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// Only the lift of a touch turns a page: right half forward, left half back.
				// Returning true consumes every event, so TextView's own touch handling never
				// runs.
				doVolumeEvent(event.getX() > getWidth() / 2);
			}
			return true;
		}
	}
}
