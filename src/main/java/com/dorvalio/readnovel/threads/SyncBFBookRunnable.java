/*
 * Runs on a worker thread to bring one user's bookshelf in line with the server's list. After a
 * network check it opens a DBAdapter and can queue an update check. It then fetches the server
 * books, adds the ones the local shelf lacks and drops shelf links to online books the server no
 * longer lists. The books that updateUid returns are uploaded through SynUpBook. Unless the
 * network check fails, the database is closed and message 2 is sent to the handler at the end,
 * whether the sync worked or not.
 */
package com.dorvalio.readnovel.threads;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.dorvalio.readnovel.beans.BFBook;
import com.dorvalio.readnovel.db.DBAdapter;
import com.dorvalio.readnovel.utils.Util;
import com.readnovel.base.common.NetType;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.LogUtils;
import com.readnovel.base.util.NetUtils;
import com.xs.webad.R;
import com.xs.cn.activitys.BookApp;
import com.xs.cn.http.HttpImpl;

import java.util.HashSet;
import java.util.Vector;

public class SyncBFBookRunnable implements Runnable{
	private final FragmentActivity fragmentActivity;
	private Handler handler;
	/**
	 * When true, run() queues a CheckUpdateBookRunnable for the books already on the shelf before
	 * it syncs.
	 */
	private boolean needUp;

	public SyncBFBookRunnable(FragmentActivity activity, String uid, String token) {
		this.fragmentActivity = activity;
		this.uid = uid;
		this.token = token;
	}
	
	public SyncBFBookRunnable(FragmentActivity activity, String uid, String token, Handler handler, boolean needUp) {
		this.fragmentActivity = activity;
		this.uid = uid;
		this.token = token;
		this.handler = handler;
		this.needUp = needUp;
	}
	
	private String uid;
	private String token;
	private DBAdapter db;
	/**
	 * Holds the server's answer from the last run; it stays null until a run reaches the request,
	 * or if the request returns null.
	 */
	public Vector<BFBook> serverBooks;

	/**
	 * Needs db to be open already. It returns the ids of this uid's shelf rows, skipping rows with
	 * a null id and local imports. Duplicate ids merge in the set, and if the query throws, the
	 * ids gathered so far are still returned.
	 */
	public HashSet<String> getLocalSycnBook(String uid) {
		Vector<BFBook> vec = new Vector<BFBook>();
		HashSet<String> articleIds = new HashSet<String>();
		try{
			db.queryMyBFData(vec, uid);
			if (vec != null && !vec.isEmpty()) {
				for (int i = 0; i < vec.size(); i++) {
					BFBook bfBook = vec.get(i);
					// 跳过本地导入的书籍
					if (bfBook != null && bfBook.getArticleid() != null && !"localimport".equals(bfBook.getSource())) {
						articleIds.add(bfBook.getArticleid());
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return articleIds;
	}

	@Override
	public void run() {
		NetType nt = NetUtils.checkNet();
		// With no network the toast goes through the handler only when one was given. The return
		// comes before the try block, so message 2 is not sent in this case.
		if(NetType.TYPE_NONE.equals(nt)){
			if(handler != null){
				handler.post(new Runnable(){
					@Override
					public void run() {
						Context c = BookApp.getInstance();
						Toast.makeText(c, c.getString(R.string.net_err_need_check_msg), Toast.LENGTH_SHORT).show();
					}});
			}
			return;
		}
		
		try {
			// The adapter is created on the first run and reused if the same runnable runs again.
			if(db == null){
				db = new DBAdapter(BookApp.getInstance());
			}
			if(needUp){
				//检查已有书籍的更新
				EasyTask.addTask(new CheckUpdateBookRunnable(db, fragmentActivity));
			}
			HashSet<String> updatedIds = new HashSet<String>();
			serverBooks = HttpImpl.syncBFBook(BookApp.getInstance(),uid, token);
			if (serverBooks != null && serverBooks.size() > 0) {
				db.open();
				HashSet<String> localSycnBook = getLocalSycnBook(uid);
				// Each server id found locally is removed from the set and skipped, so after the
				// loop the set holds only local ids the server lacks. Example: local {A,B} and
				// server {B,C} means B is skipped, C is inserted and A is left to be deleted.
				for (final BFBook bf : serverBooks) {
					String articleid = bf.getArticleid();
					if(localSycnBook.contains(articleid)){
						localSycnBook.remove(articleid);
						continue;
					}
					// The book row is inserted only if none exists and is marked online (1). The
					// per-user link row is checked on its own, so a book already stored for
					// another uid still gets a link for this one.
					if(db.exitBookBF1(articleid)==false){
						bf.setIsonline(1);
						db.insertBook(bf);
					}
					if (db.exitBookGx(articleid,uid) == false) {
						db.insertGx(articleid, uid, 0);
					}
				}
				
				if(localSycnBook!=null && localSycnBook.size() > 0){
					for(String aid : localSycnBook){
						//删除服务器上已不存在的网络小说
						db.deleteGxOne1(aid, uid, 0);
					}
				}
			}
			// Once the server has answered, even with an empty shelf, the guest's "-1" rows join
			// this uid's shelf and the online ones among them are uploaded.
			if (serverBooks != null) {
				db.open();
				updatedIds = db.updateUid(uid);
				LogUtils.info("al 长度：" + updatedIds.size());
			}
			// When the server answered null, updatedIds stays empty and nothing is uploaded.
			if(updatedIds.size() > 0){
				//向服务器同步书籍
				EasyTask.addTask(new SynUpBook(BookApp.getInstance(), uid,token, Util.setToString(updatedIds), ""));
			}
		} catch (Throwable e) {
			// Catching Throwable lets any failure, errors included, still reach the finally block.
			LogUtils.error(e.getMessage(), e);
		} finally{
			if(db != null){
				db.close();
			}
			if(handler!=null){
				handler.sendEmptyMessage(2);
			}
		}
	}

}
