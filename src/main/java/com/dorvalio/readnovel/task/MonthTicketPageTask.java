package com.dorvalio.readnovel.task;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.Gravity;
import android.view.Window;

import com.dorvalio.readnovel.beans.WebView;
import com.dorvalio.readnovel.common.JavaScript;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.dorvalio.readnovel.utils.Util;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.PhoneUtils;
import com.xs.webad.R;

/**
 * <strong>描述:</strong><br /><br />
 * 跳转到投月票页面 展示处理
 */
public class MonthTicketPageTask extends EasyTask<Activity, Void, Void, Void> {
	
	/**
	 * Only one page dialog exists at a time. createDialog ignores calls while instance is set; it is
	 * cleared when the dialog leaves its window (cancel, dismiss, or its activity destroyed).
	 */
	private static MonthTicketPageTask instance;
	
	private ProgressDialog pd;
	private Dialog dialog;
	private WebView mWebView;
	private String aId;
	private String uid;
	private String token;
	
	private MonthTicketPageTask(Activity caller,String aId,String uid,String token) {
		super(caller);
		this.aId=aId;
		this.uid=uid;
		this.token=token;
		this.mWebView=new WebView(caller , null ,R.style.style_support_author_webview);
		// The constructor starts the task itself; callers go through createDialog.
		this.execute();
	}

	public static synchronized void createDialog(Activity aty,String aId,String uid,String token){
		if(instance==null){
			instance=new MonthTicketPageTask(aty,aId,uid,token);
		}
	}

	@Override
	public Void doInBackground(Void... arg0) {
		
		return null;
	}
	
	public String getAId() {
		return aId;
	}
	public Dialog getDialog() {
		return dialog;
	}

	public String getToken() {
		return token;
	}

	public String getUid() {
		return uid;
	}
	
	
	@Override
	public void onPostExecute(Void result) {
		
		
	}
	
	@Override
	public void onPreExecute() {
		// cancel() is overridden to dismiss and clear instance, and leaving the window (dismissed, or
		// the activity destroyed) clears it too, so the next createDialog can open a new page.
		dialog=new Dialog(caller,R.style.Theme_FullHeightDialog){
			@Override
			public void cancel() {
				dialog.dismiss();
				instance=null;
			}
			@Override
			public void onDetachedFromWindow() {
				instance=null;
			}
		};
		dialog.setContentView(mWebView);
		Window window=dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.custom_dialog_style);
		android.view.WindowManager.LayoutParams params=window.getAttributes();
		Window parendWindow=caller.getWindow();
		// The dialog takes the caller window's width attribute and sits at the bottom.
		params.width=parendWindow.getAttributes().width;
		window.setAttributes(params);
		dialog.show();
		
		// 渠道
		String channel = caller.getResources().getString(R.string.channel);
		String pt = caller.getResources().getString(R.string.apptype);
		String imsi = PhoneUtils.getPhoneImei(caller);
		String version = Util.getVersionCode();
	
		// The page calls back through the object named "xs", and JavaScript gets this task so it
		// can read aId, uid, token and the dialog.
		mWebView.addJavascriptInterface(JavaScript.newInstance(caller, mWebView,this), "xs");
		String mUrl = String.format("https://opendata.host.example/web/user.php?a=go_app_send_yuepiao&articleid=%s&uid=%s&token=%s&ct=android&srcid=%s&pt=%s&imei=%s&v=%s"	, aId,uid,token,channel,pt,imsi,version);
		mUrl += CommonUtils.getPublicArgs(caller);
		mWebView.loadUrl(mUrl);
	}
	
}
