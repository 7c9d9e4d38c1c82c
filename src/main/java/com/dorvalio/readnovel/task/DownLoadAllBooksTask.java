/*
 * Downloads a whole book in the background, resuming from a stored progress record, and reports
 * the outcome to a caller-supplied Handler. When a network is present it first adds the book to
 * the user's server favourites; a failure there is only logged. It then takes the catalog from the
 * local cache or, if that is empty, from the server. Next it reads the article's DownBookRecord
 * for the last downloaded chapter and the remaining count, saves a new record when no last chapter
 * is stored, and passes both values to PreLoadingBookContent.loadChapters. onPostExecute sends
 * sucessCode or errorCode depending on whether that work threw.
 */
package com.dorvalio.readnovel.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;

import com.dorvalio.readnovel.beans.Shubenmulu;
import com.dorvalio.readnovel.beans.SynMyfavorResultBean;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.db.orm.dao.XSDBHelper;
import com.dorvalio.readnovel.db.orm.model.DownBookRecord;
import com.dorvalio.readnovel.utils.PreLoadingBookContent;
import com.dorvalio.readnovel.utils.Util;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.readnovel.base.common.NetType;
import com.readnovel.base.db.orm.DBHelper;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.JsonUtils;
import com.readnovel.base.util.LogUtils;
import com.readnovel.base.util.NetUtils;
import com.xs.cn.http.HttpImpl;

import java.sql.SQLException;
import java.util.List;

/**
 * 下载整本书籍任务
 * @param articleId 书籍id
 */
public class DownLoadAllBooksTask extends EasyTask<Activity,Void,Void,Void>{
	private String articleId;
	/**
	 * Starts true and is cleared only by an exception in the catalog or download step; the
	 * favourite sync cannot clear it.
	 */
	private boolean issucess = true;
	private Handler mHandler;
	private ProgressDialog dialog;
	private int sucessCode;
	private int errorCode;
	private Shubenmulu mulu;
	
	public DownLoadAllBooksTask(Activity caller,String articleId,Handler mHandler,int sucessCode,int errorCode){
		super(caller);
		this.articleId = articleId;
		this.mHandler = mHandler;
		this.sucessCode = sucessCode;
		this.errorCode = errorCode;
	}

	@Override
	public Void doInBackground(Void... params) {
		// The braceless if guards only the favourite-sync try block, so the download below runs
		// even when offline.
		if(!NetType.TYPE_NONE.equals(NetUtils.checkNet()))
		try{
			// A null user makes the call below throw; the catch logs it and the download still
			// goes ahead.
			User user = UserHelper.getInstance().getUser();
			SynMyfavorResultBean synMyfavorResult = JsonUtils.fromJson(HttpImpl.synMyfavor(caller, user.getUid(), user.getToken(),articleId,"").toString(),SynMyfavorResultBean.class);//收藏
			if(synMyfavorResult!=null&&"1".equals(synMyfavorResult.getAdd())){
				
			}else{
				LogUtils.info("书籍 = "+articleId+"与主站收藏同步失败");
			}
		}catch(Exception e){
			LogUtils.error(e.getMessage(), e);
		}
		XSDBHelper helper = (XSDBHelper)DBHelper.getHelper(XSDBHelper.class);
		Dao<DownBookRecord, Integer> mDao = null;
		try {
			mDao = helper.getDao(DownBookRecord.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			mulu = Util.read(articleId);
			// The server catalog is fetched and cached only when no cached catalog with at least
			// one entry exists.
			if(mulu == null ||mulu.getMulist() == null || mulu.getMulist().size() <= 0){
				mulu = HttpImpl.ShubenmuluAll(caller, articleId);
				Util.write(articleId, mulu);
			}
			// Defaults to the full chapter count, for example 120 for a 120-entry catalog, and is
			// replaced by the stored remaining size when a record exists.
			int totalSize = mulu.getMulist().size();
			
			String lastId = null;
			QueryBuilder<DownBookRecord, Integer> queryBuilder = mDao.queryBuilder();
			if(mDao.isTableExists()){
				List<DownBookRecord> list = queryBuilder.where().eq("articleid", articleId).query();
				// Only the first record for the article is used.
				if(list!=null&&!list.isEmpty()&&list.get(0)!=null){
					lastId = list.get(0).getLast_chapterid();
					totalSize = list.get(0).getRemain_size();
				}
			}
			// An empty or missing last chapter means a fresh start, so a record with the full
			// count and an unfinished flag is saved.
			if(lastId == null||"".equals(lastId)){
				LogUtils.info("# "+articleId+" 下载目录结束 章节数= "+mulu.getMulist().size());
				DownBookRecord downBookRecord = new DownBookRecord();
				downBookRecord.setArticleid(articleId);
				downBookRecord.setIsfinished(0);
				downBookRecord.setLast_chapterid(lastId);
				downBookRecord.setRemain_size(totalSize);
				if(mDao!=null)
					mDao.createOrUpdate(downBookRecord);
				LogUtils.info(" ---添加下载记录结束------ ");
			}
			LogUtils.info("预加载整本书  articleid = "+articleId+" lastchapterid ="+lastId+" remain_size ="+totalSize);
			PreLoadingBookContent.loadChapters(null, articleId, lastId, caller,false,totalSize);
			
		} catch (Exception e) {
			// Any failure here, including mDao still being null after a failed getDao, makes
			// onPostExecute send errorCode.
			issucess = false;
		}
		return null;
	}

	@Override
	public void onPostExecute(Void result) {
		// Without a handler the outcome is dropped.
		if(mHandler != null){
			if(issucess){
				mHandler.sendEmptyMessage(sucessCode);
			}else{
				mHandler.sendEmptyMessage(errorCode);
			}
		}
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
	}

}
