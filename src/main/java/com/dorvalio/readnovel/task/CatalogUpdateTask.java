/*
 * Checks whether a book's chapter catalog has changed on the server and, if so, refetches and
 * caches it, then reacts on the UI thread according to the calling screen. doInBackground compares
 * each server lastupdate with the time stored in the database, rewrites the cached catalog through
 * Util when a newer one exists, and returns by how many entries the catalog size changed. It also
 * hands the catalog to a Readbook caller. onPostExecute then shows the count, preloads the next
 * chapter or handles the last page for a Readbook, or forwards the count to a BfMLActivity
 * handler.
 */
package com.dorvalio.readnovel.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Message;
import android.widget.Toast;

import com.dorvalio.readnovel.beans.BFBook;
import com.dorvalio.readnovel.beans.Chapterinfo;
import com.dorvalio.readnovel.beans.Shubenmulu;
import com.dorvalio.readnovel.db.DBAdapter;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.dorvalio.readnovel.utils.Util;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.LogUtils;
import com.xs.cn.activitys.BfMLActivity;
import com.xs.cn.activitys.Readbook;
import com.xs.cn.http.HttpImpl;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CatalogUpdateTask extends EasyTask<Activity,Void,Void,Integer>{
	private String bookid;
	private DBAdapter db;
	/**
	 * Holds the freshly fetched catalog, or the cached one read back when no fetch happened.
	 */
	private Shubenmulu shubenmulu = null;
	private ProgressDialog mWaitDg;

	/**
	 * When true and entries changed, onPostExecute only shows the count toast instead of moving on
	 * to the next chapter.
	 */
	private boolean autoUpdate;
	public CatalogUpdateTask(Activity caller, String bookid, boolean autoUpdate) {
		super(caller);
		this.bookid = bookid;
		this.autoUpdate = autoUpdate;
	}

	@Override
	public Integer doInBackground(Void... params) {
		// Stays 0 unless a refetch changed the catalog size, so any early exit reports no new
		// chapters.
		int result = 0;
		// Keeps the lastupdate of the entry that triggered the refresh, which is then stored as
		// the book's new update time.
		long lastTime = 0;
		try {

			if (db == null) {
				db = new DBAdapter(caller);
			}
			db.open();
			JSONObject ret = HttpImpl.updateInfo(caller, bookid);
			// A null response ends the task with 0, and the finally block still closes the
			// database.
			if (ret == null) {
				return result;
			}
			boolean needUp = false;
			if (!ret.isNull("root")) {
				JSONArray array = ret.getJSONArray("root");
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						if (item.isNull("articleid")||item.isNull("lastupdate")) {
							continue;
						}
						try {
							String id = item.getString("articleid");
							long oldlastupdate = db.getLastUpdateTime(id);
							 lastTime = item.getLong("lastupdate");
							// The first entry whose server time is newer than the stored one is
							// enough to trigger a refetch. For example, stored 100 and server 120
							// sets needUp and stops the loop.
							if(oldlastupdate<lastTime){
								needUp = true;
								break;
							}
						} catch (Exception e) {
							LogUtils.error(e.getMessage(),e);
						}
					}
				} else {
					Throwable t = new Throwable("json to array find exception,json is null");
					LogUtils.error(t.getMessage(), t);
				}
			}
			if(needUp){
				Shubenmulu oldcatalog = null;
				int oldNumber = 0;
				//读取更新前的目录条数
				 oldcatalog = Util.read(bookid);
				if(oldcatalog!=null&&oldcatalog.getMulist()!=null){
					oldNumber = oldcatalog.getMulist().size();
				}
				//获取更新后的目录
				shubenmulu = HttpImpl.ShubenmuluAll(caller, bookid);
				//覆盖更新后的目录
				Util.write(bookid, shubenmulu);
				if(shubenmulu!=null&&shubenmulu.getMulist()!=null){
					// The absolute difference counts changed entries whether the list grew or
					// shrank. For example, 40 cached and 43 fetched gives 3; with no earlier cache
					// oldNumber is 0, so the whole list counts.
					result = Math.abs(shubenmulu.getMulist().size() - oldNumber);
				}
				
				// The flags are cleared and the new time stored only when the size changed;
				// otherwise the stored time stays older and a later run finds the same difference
				// again.
				if(result>0){
					//删除标志
					db.isNeedUp(bookid, 0, 0);
					//更新最新章节时间
					long canSucess = db.upLasttime(bookid, lastTime);
					if(canSucess<=0){
						Throwable t = new Throwable("更新最新章节时间失败，有可能是书籍未入库！");
						LogUtils.error(t.getMessage(),t);
					}
				}
			}else{
				// Without a newer server time, any leftover update flag or pending update count on
				// the book record is cleared.
				BFBook book = db.queryBook(bookid);
				if(book!=null&&(1==book.getIsUp()||book.getUpdatenumber()>0)){
					//删除标志
					db.isNeedUp(bookid, 0, 0);
				}
			}

			// Without a fetch, the cached catalog is read so that a Readbook caller still receives
			// one.
			if(shubenmulu==null){
				shubenmulu = Util.read(bookid);
			}
			// Readbook callers get the catalog here, before onPostExecute runs.
			if(caller instanceof Readbook){
				if(shubenmulu!=null)
				((Readbook)caller).setMulu(shubenmulu);
			}
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
		} finally {
			if (db != null)
				db.close();
		}
		return result;
	}

	@Override
	public void onPostExecute(Integer result) {
		LogUtils.info("autoUpdate ="+autoUpdate+"   result = "+result);
		// Nothing is shown if the reading screen is finishing.
		if(caller instanceof Readbook&&!caller.isFinishing()){
			Readbook readbook = (Readbook)caller;
			//自动更新章节提示
			if(autoUpdate&&result>0){
				Toast.makeText(caller, "成功更新"+result+"章内容!", Toast.LENGTH_SHORT).show();				
			}else{
				//判断是否有下一章,有则开始预加载下一章
				HashMap<String, Chapterinfo> muluMap = readbook.getMuluMap();
				// The current chapter is found by its text id, and its next id leads to the
				// following chapter entry.
				if(muluMap!=null&&readbook.getRd()!=null&&muluMap.get(readbook.getRd().getTextId())!=null){
					Chapterinfo nextChapter = muluMap.get(muluMap.get(readbook.getRd().getTextId()).getNextid());
					if (nextChapter != null) {
						// 加载下一章到下一章缓存
						readbook.getRd().setNextId(nextChapter.getId());
						readbook.getRd().setNextVip(nextChapter.getIs_vip());
						readbook.loadNextChapter();
						readbook.getPageWidget().doVolumeEvent(true);		
						// Returning here skips the last-page handling below.
						return;
					}
				}
				//提示正在最后一页
				readbook.getHandler().sendEmptyMessage(54);		
				if(readbook.getRd()!=null){
					//在线书籍
					if(!"localimport".equals(readbook.getSource())){					
						CommonUtils.doReadLastPage(caller,
								readbook.getRd().getFinishflag(),
								readbook.getRd().getArticleId(), readbook.getChapterTitle());
					}else{
						Toast.makeText(caller, "亲,已经到最后一页了!", Toast.LENGTH_SHORT)
								.show();
					}												
				}
			}							
		}else if(caller instanceof BfMLActivity){
			// The BfMLActivity handler receives the changed-entry count in arg1.
			Message msg = Message.obtain();
			msg.arg1 = result;
			msg.what = 255;
			((BfMLActivity)caller).getHandler().sendMessage(msg);
		}
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
	}

}
