/*
 * Loads a book's catalog in the background, preferring the locally stored copy and fetching from
 * the server only when that copy is missing or has no entries, then storing what it got. When
 * finished it closes the optional loading dialog and reports through the handler: the success code
 * with the optional position in arg1, or the error code when no catalog was obtained.
 */
package com.dorvalio.readnovel.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.dorvalio.readnovel.beans.Shubenmulu;
import com.dorvalio.readnovel.utils.Util;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.LogUtils;
import com.readnovel.base.util.ViewUtils;
import com.xs.webad.R;
import com.xs.cn.http.HttpImpl;

public class DownloadCatalogTask extends EasyTask<Activity,String, Void, Void> {
	
	String articalid="";
	int rightcode=-1;
	int errorcode=-1;
	Handler mHandler;
	ProgressDialog pd=null;
	boolean showloading=false;
	/**完成后可以需 要传递位置参数*/
	String positon=null;
	Shubenmulu mulu;
	/**
	 * @param articalid 作品id
	 * @param handler
	 */
	public DownloadCatalogTask(Activity acvitity,String articalid,Handler handler,int right,int error,boolean showloading) {
		super(acvitity);
		this.articalid=articalid;
		this.mHandler=handler;
		this.rightcode=right;
		this.errorcode=error;
		this.showloading=showloading;
	}
	
	@Override
	public Void doInBackground(String... params) {
		if(params!=null&&params.length>0){
			 this.positon=params[0];
		}
		mulu=Util.read(articalid);
		// An empty list counts as missing, so a cached catalog with zero entries still triggers a
		// network fetch.
		if(mulu==null||mulu.getMulist()==null||mulu.getMulist().size()<=0){
			mulu=HttpImpl.ShubenmuluAll(caller,articalid);
			Util.write(articalid, mulu);			
		}
		return null;
	}
	
	@Override
	public void onPostExecute(Void obj) {
		if(pd!=null&&pd.isShowing()){
			pd.cancel();
		}
		if(mulu==null){
			// A negative error code means the caller wants no failure message; the failure is
			// still logged either way.
			if(errorcode>-1)
			mHandler.sendEmptyMessage(errorcode);
			Throwable thx=new Throwable("加载目录失败!");
			LogUtils.error(thx.getMessage(), thx);
		}else{
			if(mHandler!=null){
				Message msg=Message.obtain();
				msg.what=rightcode;
				// The position comes from the first execute argument; when non-empty it must be a
				// decimal integer string, since Integer.parseInt throws otherwise.
				if(positon!=null&&!"".equals(positon)){
					msg.arg1=Integer.parseInt(positon);					
				}
				mHandler.sendMessage(msg);
			}
		}
	}
	
	@Override
	public void onPreExecute() {
		super.onPreExecute();
		if(pd==null){			
			if(showloading)
			pd=ViewUtils.progressLoading(caller,caller.getString(R.string.loadnovel) );
		}
	}
	

}
