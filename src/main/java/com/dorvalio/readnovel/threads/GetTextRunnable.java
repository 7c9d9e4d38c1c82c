/*
 * Fetches chapter text for a book on a background thread and stores each body on disk. The chapter
 * is either the one shown by a Readbook screen or one of a run of chapters downloaded for offline
 * reading. run first takes the login uid and token and builds the Chapterinfo map from mulu or
 * Util.read. It then picks one of three paths: with a handler and a Readbook activity it loads the
 * current chapter and reports the outcome through handler messages; with no handler but with
 * textIds it loads each id in turn and records progress in a DownBookRecord row; otherwise it
 * loads chapterid alone. Each path looks in HCData.bookMap, then Util.read, and falls back to
 * ChapterContentLoader when nothing is found or no non-empty file exists, and cacheToDisk writes
 * whatever rdBook holds.
 */
package com.dorvalio.readnovel.threads;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dorvalio.readnovel.beans.Chapterinfo;
import com.dorvalio.readnovel.beans.RDBook;
import com.dorvalio.readnovel.beans.Shubenmulu;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.HCData;
import com.dorvalio.readnovel.common.ReadBookShareListener;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.db.orm.dao.XSDBHelper;
import com.dorvalio.readnovel.db.orm.model.DownBookRecord;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.dorvalio.readnovel.utils.Util;
import com.j256.ormlite.dao.Dao;
import com.readnovel.base.common.NetType;
import com.readnovel.base.db.orm.DBHelper;
import com.readnovel.base.util.EncodeUtils;
import com.readnovel.base.util.LogUtils;
import com.readnovel.base.util.NetUtils;
import com.readnovel.base.util.StringUtils;
import com.readnovel.base.util.ViewUtils;
import com.xs.webad.R;
import com.xs.cn.activitys.Readbook;
import com.xs.cn.http.ChapterContentLoader;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The fields below are filled lazily during run and read by later steps, so the mulu and mumap
 * loaded for one chapter are reused for every chapter of the same run.
 */
public class GetTextRunnable implements Runnable {

	private Handler handler;
	private String articid;
	public String chapterid;
	/**
	 * Message what sent to the handler once cacheToDisk has written the file or found it already
	 * present.
	 */
	public int code;
	/**
	 * 1 marks a VIP chapter; any other value is loaded as non-VIP.
	 */
	public int isVip;
	private RDBook rdBook;
	/**
	 * Chapterinfo list; when not passed in, it is read through Util.read(articid) on first need.
	 */
	private ArrayList<Chapterinfo> mulu;
	private HashMap<String, Chapterinfo> mumap;// 目录map
	/**
	 * Chapter ids to download in order; a non-empty array with no handler selects the batch path
	 * in run.
	 */
	private String[] mTextIds = null;
	/**
	 * Decides which handler message, 20 or 21, is sent when the loaded chapter carries an order
	 * message.
	 */
	private boolean autoOrder;
	private Activity activity;
	/** 用户id */
	private String uid = "-1";
	/** 登陆的token */
	private String token = "";

	/**
	 * Set at the start of each load method and used only for the elapsed-time log line.
	 */
	private long startTime = 0;
	private ReadBookShareListener readBookShareListener;

//关于构造方法
	public GetTextRunnable(String articid, String chapterid, int code,
			int isVip, Activity act, Handler handler,
			boolean autoOrder, ReadBookShareListener readBookShareListener) {
		this.activity = act;
		this.articid = articid;
		this.handler = handler;
		this.chapterid = chapterid;
		this.code = code;
		this.isVip = isVip;
		this.autoOrder = autoOrder;
		this.readBookShareListener = readBookShareListener;
	}

	/**
	 * Variant that reuses a Chapterinfo list the caller already has, so readMuluMap builds mumap
	 * from it without reading it again and leaves its next and previous links as given.
	 */
	public GetTextRunnable(String articid, String chapterid, int code,
			int isVip, Activity act, Handler handler,
			boolean autoOrder, ReadBookShareListener readBookShareListener,
			ArrayList<Chapterinfo> mulu) {
		super();
		this.activity = act;
		this.articid = articid;
		this.handler = handler;
		this.chapterid = chapterid;
		this.code = code;
		this.isVip = isVip;
		this.autoOrder = autoOrder;
		this.readBookShareListener = readBookShareListener;
		this.mulu = mulu;
	}

	/**
	 * Variant that takes a ready map plus the ids to download; a non-empty map makes readMuluMap
	 * return at once.
	 */
	public GetTextRunnable(String articid, String chapterid, int code,
			int isVip, Activity act, Handler handler,
			boolean autoOrder, ReadBookShareListener readBookShareListener,
			HashMap<String, Chapterinfo> mumap, String[] textIds) {
		super();
		this.activity = act;
		this.articid = articid;
		this.handler = handler;
		this.chapterid = chapterid;
		this.code = code;
		this.isVip = isVip;
		this.autoOrder = autoOrder;
		this.readBookShareListener = readBookShareListener;
		this.mumap = mumap;
		this.mTextIds = textIds;
	}

	/**
	 * 下载到文件
	 *
	 */
	private void cacheToDisk(String chapterid) {
		// updateTime is part of the file name, so a chapter whose update time changes maps to a
		// new file; it stays empty when the chapter is in neither mumap nor mulu.
		String updateTime = "";
		try {
			// With a handler but no rdBook, message 13 is sent instead of code and nothing is
			// written.
			if(getRdBook() == null && handler != null){
				Throwable t = new Throwable("cacheToDisk -- > getRdBook() == null");
				LogUtils.error(t.getMessage(), t);
				handler.sendEmptyMessage(13);
				return;
			}
			boolean find = false;
			if (mumap != null && mumap.get(chapterid) != null) {
				find = true;
				updateTime = mumap.get(chapterid).getUpdate_time();
			}
			// Fallback to a linear search of mulu, read through Util.read when absent; a failure
			// here is only logged and leaves updateTime empty.
			if (!find) {
				if (mulu == null) {
					mulu = Util.read(articid).getMulist();
				}
				for (Chapterinfo info : mulu) {
					if (info.getId().equals(chapterid)) {
						updateTime = info.getUpdate_time();
						break;
					}
				}
			}
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
		}
		try {
			if (rdBook != null && rdBook.getArticleId() != null
					&& rdBook.getTextId() != null) {
				String fileName = CommonUtils.getBookFile(rdBook.getArticleId(),
						rdBook.getTextId(), updateTime);
				File fileText = CommonUtils.bookFile(fileName);
				// The Readbook screen is told which file holds the chapter even when that file
				// already exists.
				if (handler != null && activity instanceof Readbook) {
					((Readbook) activity).setFileName(fileName);
				}

				// 查到就返回了
				HCData.bookMap.put(rdBook.getTextId(), rdBook);
				// An existing file is never rewritten, and the early return keeps code from being
				// sent twice.
				if (fileText != null && fileText.exists()) {
					if (handler != null) {
						handler.sendEmptyMessage(code);
					}
					return;
				}

				if (!fileText.getParentFile().exists()) {
					fileText.getParentFile().mkdirs();
				}
				// File content is the title, a CRLF, then the body, encoded as UTF-8 and passed
				// through EncodeUtils.encodeXor before writing.
				StringBuilder cont = new StringBuilder();
				cont.append(rdBook.getTextTitle());
				cont.append("\r\n");
				cont.append(rdBook.getText());
				DataOutputStream dos = new DataOutputStream(new FileOutputStream(
						fileText));
				try {
					byte[] buf = EncodeUtils.encodeXor(cont.toString().getBytes("UTF-8"));
					dos.write(buf);
					dos.flush();
				} finally {
					dos.close();
				}
			}
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
		}
		// Reached after a new file is written and after any logged failure; both end with code
		// being sent.
		if (handler != null) {
			handler.sendEmptyMessage(code);
		}
	}

	/**
	 *
	 * 加载当前章节
	 * @param activity 
	 * @param textId 小说的章节id
	 * @param isVip 小说是否收费
	 */
	private void loadCurrentChapter(Readbook activity, String textId, int isVip) {
		startTime = System.currentTimeMillis();
		boolean vip = false;
		// A blank book or chapter id ends the load with a network-error toast and no handler
		// message.
		if (StringUtils.isBlank(articid) || (StringUtils.isBlank(textId))) {
			String e = "GetTxtThread-loadCurrentChapter():  articid=" + articid
					+ " chapterid =" + textId;
			LogUtils.error(e, new Throwable(e));
			ViewUtils.toastOnUI(activity, activity.getString(R.string.network_err),
					Toast.LENGTH_SHORT);
			return;
		}
		RDBook rDBook = null;
		synchronized (HCData.bookMap) {
			rDBook = HCData.bookMap.get(textId);
		}

		if (isVip == 1) {
			vip = true;
		}
		// Lookup order is memory cache, then Util.read, then the network; the network is also used
		// when an object was found but its file is missing or empty, so a cached RDBook whose file
		// was deleted is fetched again.
		if (rDBook == null) {
			rDBook = Util.read(articid, textId);
		}
		if (rDBook == null || !existFileText(articid, textId)) {
			rDBook = ChapterContentLoader.readChapterContent(activity, textId, vip, uid,
					token);
		}
		// The result, possibly null, is set on the screen first; the checks below read it back
		// through getRd.
		activity.setRd(rDBook);
		
		// A failed fetch ends here with message 14.
		if(activity.getRd() == null){
			handler.sendEmptyMessage(14);
			return;
		}else{
			setRdBook(activity.getRd());
		}
		
		if(activity.getRd() != null){
			readBookShareListener.setAId(activity.getRd().getArticleId());
			readBookShareListener.setChapterName(activity.getRd().getTextTitle());
		}
		
		if (activity.getRd() == null) {
			if (UserHelper.getInstance().getUser() == null) {
				handler.sendEmptyMessage(21);
			}
			return;
		}
		// A non-null order message stops the load with 20 when autoOrder is set and 21 otherwise;
		// nothing is written to disk.
		if (activity.getRd().getOrderMsg() != null) {
			if(this.autoOrder){
				handler.sendEmptyMessage(20);
			}else{
				handler.sendEmptyMessage(21);
			}
			return;
		}
		// Codes other than "1" are reported, 41 for "2" on a VIP chapter and 13 otherwise, but the
		// method goes on, so a returned body is still cached.
		if (!"1".equals(activity.getRd().getCode())) {
			if("2".equals(activity.getRd().getCode()) && isVip == 1){
				handler.sendEmptyMessage(41);
			}else{
				handler.sendEmptyMessage(13);
			}
		}
		// Only a non-empty body is written, and cacheToDisk then sends code as well.
		if (rDBook != null && rDBook.getText() != null
				&& !"".equals(rDBook.getText())) {
			cacheToDisk(textId);
		}
		Log.w("loadtime", "###--END--" + "当前章" + " [textid ="+ textId
				+ "]  [articid =" + articid + "]  [isvip =" + vip
				+ "]  [time consume =" + (System.currentTimeMillis() - startTime) + " ms]");
	}

	/**
	 * 
	 * @param act
	 * @param textId
	 *            小说的章节id
	 * @param isVip
	 *            小说是否收费
	 */
	private void loadNextChapter(Activity act, String textId, int isVip) {
		startTime = System.currentTimeMillis();
		// No network ends the call before any lookup, leaving rdBook unchanged.
		NetType netType = NetUtils.checkNet();
		if (NetType.TYPE_NONE.equals(netType)) {
			return;
		}
		// Blank ids are only logged; unlike the current-chapter path there is no toast and no
		// handler message.
		if (StringUtils.isBlank(articid) || (StringUtils.isBlank(textId))) {
			String e = "GetTxtThread-loadNextChapter():  articid=" + articid
					+ " chapterid =" + textId;
			LogUtils.error(e, new Throwable(e));
			return;
		}
		RDBook rDBook = null;
		synchronized (HCData.bookMap) {
			rDBook = HCData.bookMap.get(textId);
		}

		boolean vip = false;
		if (isVip == 1) {
			vip = true;
		}
		if (rDBook == null) {
			rDBook = Util.read(articid, textId);
		}
		// A chapter found in memory or through Util.read that also has a non-empty file is only
		// registered in bookMap and made rdBook; no request is made.
		if ((rDBook != null) && existFileText(articid, textId)) {
			HCData.bookMap.put(rDBook.getTextId(), rDBook);
			setRdBook(rDBook);
			return;
		}

		if (NetType.TYPE_NONE.equals(netType)) {
			return;
		}
		rDBook = ChapterContentLoader.readChapterContent(act, textId, vip, uid,
				token);
		// rdBook becomes the fetched result even when that result is null.
		setRdBook(rDBook);
		// run calls this method only when handler is null, so cacheToDisk writes the file here but
		// sends no message.
		if (rDBook != null && StringUtils.isNotBlank(rDBook.getText())) {
			cacheToDisk(textId);
		}

	}

	private void readMuluMap() {
		// A non-empty map, given to the constructor or built earlier, is kept as is.
		if (mumap != null && !mumap.isEmpty()) {
			return;
		}
		try {
			// Only a freshly read list gets its links filled, each entry's next id and next VIP
			// flag and the following entry's previous id; for ids a, b, c, a points on to b, b
			// back to a and on to c, and c back to b.
			if (mulu == null) {
				Shubenmulu mu = Util.read(articid);
				if (mu != null) {
					mulu = mu.getMulist();
				} else {
					// No list is stored for the book; the finally block still leaves an empty map.
					return;
				}
				ArrayList<Chapterinfo> list = mu.getMulist();
				for (int i = 0; i < list.size(); i++) {
					if (i + 1 < list.size()) {
						Chapterinfo item = list.get(i);
						Chapterinfo nextItem = list.get(i + 1);
						item.setNextid(nextItem.getId());
						item.setNextvip(nextItem.getIs_vip());
						nextItem.setPreid(item.getId());
					}
				}
			}

			// Duplicate ids keep the last entry.
			mumap = new HashMap<String, Chapterinfo>();
			for (Chapterinfo chapterinfo : mulu) {
				mumap.put(chapterinfo.getId(), chapterinfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Whatever fails, mumap is non-null afterwards, which the batch loop in run relies on
			// when it calls mumap.get.
			if (mumap == null) {
				mumap = new HashMap<String, Chapterinfo>();
			}
		}
	}

	/**
	 * True only if the file named from book id, chapter id and update time exists with length
	 * above zero; the update time is found as in cacheToDisk, so both name the same file, and any
	 * error, including no stored list, gives false.
	 */
	public boolean existFileText(String artid, String textid) {
		try {
			String updateTime = "";
			boolean find = false;
			if (mumap != null && mumap.get(textid) != null) {
				find = true;
				updateTime = mumap.get(textid).getUpdate_time();
			}
			if (!find) {
				if (mulu == null) {
					mulu = Util.read(artid).getMulist();
				}
				for (Chapterinfo info : mulu) {
					if (info.getId().equals(textid)) {
						updateTime = info.getUpdate_time();
						break;
					}
				}
			}
			String fileName = CommonUtils.getBookFile(artid, textid, updateTime);
			File fileText = CommonUtils.bookFile(fileName);
			if (fileText.exists() && fileText.length() > 0) {
				return true;
			}
		} catch (Throwable e) {
			LogUtils.error(e.getMessage(), e);
		}
		return false;
	}

	public RDBook getRdBook() {
		return rdBook;
	}

	public void setRdBook(RDBook rdBook) {
		this.rdBook = rdBook;
	}

	/**
	 * uid and token keep "-1" and "" when no user is logged in or the fields are empty.
	 */
	@Override
	public void run() {
		User user = UserHelper.getInstance().getUser();
		if (user != null) {
			if (!TextUtils.isEmpty(user.getUid())) {
				this.uid = user.getUid();
			}
			if (!TextUtils.isEmpty(user.getToken())) {
				this.token = user.getToken();
			}
		}
		// Must come before any load, since both load methods and the batch loop read mumap for
		// update times and VIP flags.
		readMuluMap();
		if (handler != null) {
			// With a handler, only a Readbook activity gets its current chapter loaded; any other
			// activity ends the run with no further work.
			if(activity instanceof Readbook){
				loadCurrentChapter((Readbook)activity, chapterid, isVip);
			}
		} else if (mTextIds != null && mTextIds.length > 0) {

			// Finds the download record for this book and uses the first matching row; a query
			// error leaves the loop downloading without recording progress.
			XSDBHelper dbHelper = (XSDBHelper) DBHelper.getHelper(XSDBHelper.class);
			boolean hasBookRecord = false;
			DownBookRecord bookRecord = null;
			Dao<DownBookRecord, String> dao = null;
			try {
				dao = dbHelper.getDao(DownBookRecord.class);
				List<DownBookRecord> list = dao.queryBuilder().where()
						.eq("articleid", articid).query();
				if (list != null && list.size() > 0) {
					hasBookRecord = true;
					bookRecord = list.get(0);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

			int max = mTextIds.length;
			for (int i = 0; i < max; i++) {
				String textId = mTextIds[i];
				if (textId == null || "".equals(textId)) {
					continue;
				}
				// Ids not in mumap are skipped silently, and the VIP flag comes from the map, not
				// from the isVip field.
				if (mumap.get(textId) != null) {
					int vip = mumap.get(textId).getIs_vip();
					loadNextChapter(activity, textId, vip);
					// 没存下来（断网或出错）就停在这里，下次从这一章续传；未订阅的VIP章节存不下，跳过
					if (!existFileText(articid, textId)
							&& (vip != 1 || NetType.TYPE_NONE.equals(NetUtils.checkNet()))) {
						break;
					}
					// Progress is written only when a record row exists.
					if (!hasBookRecord || bookRecord == null) {
						continue;
					}
					// 更新数据库，下载进度
					bookRecord.setIsfinished( (max-i-1) == 0 ? 1 : 0 );
					bookRecord.setLast_chapterid(textId);
					bookRecord.setRemain_size( (max-1-i) );
					if (dao != null) {
						try {
							dao.update(bookRecord);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
					LogUtils.info("Download End -->" + bookRecord.toString());
				}
			}
			// Drops the DownBookRecord objects the ORMLite DAO may have cached once the batch
			// ends.
			if (dao != null) {
				dao.clearObjectCache();
			}
		} else {
			// With no handler and no ids, only chapterid is fetched and cached, and no message is
			// sent.
			loadNextChapter(activity, chapterid, isVip);
		}

	}
}
