/*
 * Builds and starts the intents that open the reading screens: Readbook for online books and
 * ReadbookDown for local and offline ones. The jump methods copy the caller's params into the
 * intent. They start for a result when requestCode is not -1, and otherwise start the screen and
 * may finish the caller. Opening by file path first looks up the user, then either finds the local
 * book on the shelf with its last reading record or adds it as a new shelf book. Both cases then
 * go through dosetIntent. backToReaderPage either opens Readbook or, from inside the reader,
 * messages it.
 */
package com.dorvalio.readnovel.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.Toast;

import com.dorvalio.readnovel.beans.BFBook;
import com.dorvalio.readnovel.beans.Chapterinfo;
import com.dorvalio.readnovel.beans.RDBook;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.db.DBAdapter;
import com.dorvalio.readnovel.db.LastReadTable;
import com.dorvalio.readnovel.task.AddLocalBookToShelf;
import com.dorvalio.readnovel.task.FindUserTask;
import com.readnovel.base.util.LogUtils;
import com.readnovel.base.util.ViewUtils;
import com.xs.cn.activitys.BfMLActivity;
import com.xs.cn.activitys.Readbook;
import com.xs.cn.activitys.ReadbookDown;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * 进入阅读页入口
 */
public class EnterBookContent {
	/**在线阅读进入  取选择文章参数  进行跳转*/
	public static void JumpToOnlineReadPagerByParams(Activity activity,HashMap<String, Object> params,boolean isFinished,int requestCode){
		Intent intent = new Intent(activity,
		Readbook.class);
		putIntentExtraByMap(intent, params);
		// CLEAR_TOP brings an existing Readbook instance forward instead of stacking a new one.
		// isFinished is ignored when a requestCode is given.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if(requestCode != -1){
			activity.startActivityForResult(intent, requestCode);
		}else{
			activity.startActivity(intent);
			if(isFinished)
				activity.finish();
		}
	}
	
	/**离线阅读进入  取选择文章参数  进行跳转*/
	public static void JumpToLocalReadPagerByParams(Activity activity,HashMap<String, Object> params,boolean isFinished,int requestCode){
		// Same flow as the online jump, but it targets ReadbookDown.
		Intent intent = new Intent(activity, ReadbookDown.class);
		putIntentExtraByMap(intent, params);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if(requestCode != -1){
			activity.startActivityForResult(intent, requestCode);
		}else{
			activity.startActivity(intent);
			if(isFinished){
				activity.finish();
			}
		}
	}
	
	
	/**根据BFBook 和RDBook类进行跳转, 如果rb有值则进入上次阅读记录页面*/
	public static void JumpToReadPagerByMark(Activity activity,BFBook bfbook,RDBook rb,HashMap<String, Object> params,boolean isFinished,int requestCode){
		if (rb != null) {
			LogUtils.info("最后阅读信息 " + rb.getArticleId() + "|"
					+ rb.getTextId() + "|" + rb.getBookFile() + "|"
					+ rb.getIsVip() + "|" + rb.getPosi());
		}
		// dosetIntent returns null when there is no activity or book, or when a local file with no
		// reading record is missing. In those cases nothing starts. Caller params are added after
		// dosetIntent, so they overwrite extras with the same key.
		Intent intent = dosetIntent(activity, bfbook, rb);
		putIntentExtraByMap(intent, params);
		if(intent != null){
			if(requestCode != -1){
				activity.startActivityForResult(intent, requestCode);
			}else{
				activity.startActivity(intent);
				if(isFinished){
					activity.finish();
				}
			}
		}
	}
	
	public static void JumpToReadPagerByPath(final Activity context,final String path,boolean isErrorDialog, final boolean isFinished,final String sorce) {
		// An empty path is always refused. With isErrorDialog false the file check is skipped
		// here, but dosetIntent still checks the file when there is no reading record.
		if (TextUtils.isEmpty(path)) {
			ViewUtils.toastOnUI(context, "打开失败,找不到指定文件!",
					Toast.LENGTH_SHORT);
			return;
		}
		final File file = new File(path);
		if (isErrorDialog && !file.exists()) {
			ViewUtils.toastOnUI(context, "打开失败,找不到指定文件!",
					Toast.LENGTH_SHORT);
			return;
		}
		// A fresh article id is made up front but used only if the path is not on the shelf yet.
		final String articleId = AddLocalBookToShelf.generateArticleId();
		final String title = ScanLocalFolderTools.getTitle(
				ScanLocalFolderTools.getFileType(file.getPath()),
				file.getName());
		UserHelper.getInstance().getUser(context, new FindUserTask.FindUserListener(){
			@Override
			public void callback(User user, String errorMessage) {
				// "-1" is the uid used when no user is found, so local books opened as a guest are
				// stored under it.
				String uid = "-1";
				if (user != null && user.getUid() != null) {
					uid = user.getUid();
				}
				BFBook bfbook =  queryBFByPath(context, path, uid);
				LastReadTable lt = new LastReadTable(context);
						
				//已经有书籍，跳转到上次阅读的页面
				if(bfbook != null){
					// The last reading record may be null, in which case dosetIntent opens the
					// first chapter.
					RDBook rd = lt.queryLastBookById(bfbook.getArticleid(),uid);
					JumpToReadPagerByMark(context, bfbook, rd, null, isFinished, -1);
				}
				//没有书籍，加入我的书架，再跳转
				else{
					BFBook newbf = AddLocalBookToShelf.addLocalBookToShelf(context, null,
							articleId, title, path,uid);
					JumpToReadPagerByMark(context, newbf, null, null, isFinished, -1);
				}
			}});
	}
	
	/**
	 * Looks the path up in a map of this uid's local-import books keyed by bookURL. It needs an
	 * exact string match, so another spelling of the same file's path is treated as a new book.
	 * The instanceof test also rejects a missing key.
	 */
	private static BFBook queryBFByPath(Activity activity,String path, String uid){
		BFBook mQueryBook = null;
		HashMap<String, BFBook> existBooks = getExistBooks(activity, uid);
		if (existBooks != null && existBooks.get(path) instanceof BFBook) {
			mQueryBook = existBooks.get(path);
		}
		return mQueryBook;
	}
	
	/**
	 * Opens its own DBAdapter and always closes it in finally. Rows with an empty bookURL are
	 * skipped, and a later row with the same URL replaces an earlier one. On an exception the map
	 * holds whatever was read so far.
	 */
	private static HashMap<String, BFBook> getExistBooks(Activity activity, String uid){
		HashMap<String, BFBook> existBooks = new HashMap<String, BFBook>();
		DBAdapter mDB = null;
		try {
			if (mDB == null) {
				mDB = new DBAdapter(activity);
				mDB.open();
			}
			Vector<BFBook> mBFBooks = new Vector<BFBook>();
			mDB.queryBFDataBySource(mBFBooks, uid, "localimport");
			if(mBFBooks != null){
				for(int i =0;i < mBFBooks.size(); i++){
					BFBook bfBook = mBFBooks.get(i);
					if(bfBook != null 
							&& "localimport".equals(bfBook.getSource())
							&& (bfBook.getBookURL() != null && !"".equals(bfBook.getBookURL()))){
						existBooks.put(bfBook.getBookURL(), bfBook);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mDB != null) {
				mDB.close();
			}
		}
		return existBooks;
	}

	/**根据书籍和阅读记录构造跳转阅读页的Intent*/
	private static Intent dosetIntent(Activity activity,BFBook bf,RDBook rb){
		Intent intent = new Intent();
		if(activity == null || bf==null){
			return null;
		}

		// Online books write a ",1-<articleid>|" action record. With a reading record they resume
		// at its chapter and position, and without one they open with no chapter extras.
		if (!"localimport".equals(bf.getSource())) {
			OffLineLogUtils.writeUserActionRecord(",1-" + bf.getArticleid() + "|");
			if (rb != null) {
				intent.putExtra("isVip", rb.getIsVip());
				intent.putExtra("textid", rb.getTextId());
				intent.putExtra("beg", rb.getPosi());
			}
			intent.setClass(activity,Readbook.class);
		} else {
			// 本地图书
			intent.putExtra("bookFile", bf.getBookFile());
			intent.putExtra("finishFlag", bf.getFinishFlag());
			if (bf.getSource() != null) {
				intent.putExtra("source", bf.getSource());
				intent.putExtra("bookURL", bf.getBookURL());
				// The missing-file check applies only when there is no reading record, so a book
				// with a record opens even if its file is gone.
				if (rb == null && "localimport".equals(bf.getSource())
						&& (!new File(bf.getBookURL()).exists())) {
					ViewUtils.toastOnUI(activity, "打开失败,找不到指定文件!",
							Toast.LENGTH_SHORT);
					return null;
				}
			}
			if (rb != null) {
				intent.putExtra("beg", rb.getPosi());
				intent.putExtra("textid", rb.getTextId());
			} else {
				// 否则进入第一章
				String articleid = bf.getArticleid();
				try {
					if (articleid != null) {
						// With no reading record the first chapter id comes from the catalogue
						// Util.read returns. If that fails for any reason, textid is simply left
						// unset.
						intent.putExtra("textid", Util.read(articleid).getMulist().get(0).getId());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			intent.setClass(activity,ReadbookDown.class);
		}
		// These extras are common to both branches. "source" is put again here, and "imgUrl" and
		// "imgFile" both carry the image URL.
		intent.putExtra("aid", bf.getArticleid());
		intent.putExtra("imgUrl", bf.getImageUrl());
		intent.putExtra("imgFile", bf.getImageUrl());
		intent.putExtra("title", bf.getTitle());
		intent.putExtra("fileType", bf.getFileType());
		intent.putExtra("WEB", bf.getIsFromWeb());
		intent.putExtra("source", bf.getSource());

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		return intent;
	}
	
	/**
	 * Skips null or empty keys and null values. Types are tested in order, so an object that is
	 * both Parcelable and Serializable is put as Parcelable. Boxed types not listed, such as Long,
	 * fall through to Serializable, and anything that is neither is silently dropped.
	 */
	private static void putIntentExtraByMap(Intent intent, HashMap<String, Object> params){
		if(intent == null || params == null){
			return;
		}
		Iterator<String> it = params.keySet().iterator();
		while(it.hasNext()){
			String key = it.next();
			if(key == null || "".equals(key)){
				continue;
			}
			Object ob = params.get(key);
			if(ob == null){
				continue;
			}
			
			try{
				if(ob instanceof String){
					intent.putExtra(key, (String) ob);
				}
				else if(ob instanceof Integer){
					intent.putExtra(key, (Integer) ob);
				} else if(ob instanceof Boolean){
					intent.putExtra(key, (Boolean) ob);
				}else if(ob instanceof Double){
					intent.putExtra(key, (Double) ob);
				}else if(ob instanceof Float){
					intent.putExtra(key, (Float) ob);
				}else if(ob instanceof String[]){
					intent.putExtra(key, (String[]) ob);
				}else if(ob instanceof Parcelable){
					intent.putExtra(key, (Parcelable) ob);
				}else if(ob instanceof Serializable){
					intent.putExtra(key, (Serializable) ob);
				}
			}catch(Exception e){
				LogUtils.error(e.getMessage(), e);
			}
			
		}
		
	}
	
	
	/**
	 * Outside the reader, opens Readbook and closes BfMLActivity if that was the caller. Inside
	 * it, a cached chapter sends Readbook.MSG_SHOW_AT_MARK for a plug-in result or MSG_SHOW
	 * otherwise; an uncached one sends 5500 with textId in obj and MSG_SHOW_AT_MARK or MSG_SHOW in
	 * arg1. handler is used only inside the reader.
	 */
	public static void backToReaderPage(Activity mContext,String aId,String textId,int isvip,boolean isPlugsResult,HashMap<String, Chapterinfo> mTextMark, Handler handler){
		if (!(mContext instanceof Readbook)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("aid", aId);
			params.put("textid", textId);
			params.put("isVip", isvip);
			EnterBookContent.JumpToOnlineReadPagerByParams(mContext,params,false,-1);
			if (mContext instanceof BfMLActivity) {
				mContext.finish();
			}
		}else if (ReadUtils.existInCache((Readbook)mContext, aId, textId, mTextMark)) {
			if (isPlugsResult) {
				handler.sendEmptyMessage(Readbook.MSG_SHOW_AT_MARK);
			} else {
				handler.sendEmptyMessage(Readbook.MSG_SHOW);
			}
		}else{
			Message msg = Message.obtain();
			msg.what = 5500;
			// Both branches put textId in obj; only arg1 differs.
			if (isPlugsResult) {
				msg.obj = textId;
				msg.arg1 = Readbook.MSG_SHOW_AT_MARK;
			}else{
				msg.obj = textId;
				msg.arg1 = Readbook.MSG_SHOW;
			}
			handler.sendMessage(msg);
		}
	}
}
