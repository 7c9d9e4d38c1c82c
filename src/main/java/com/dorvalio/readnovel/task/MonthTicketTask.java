/*
 * Sends a monthly-ticket vote for one article to the server and reports the outcome in a dialog.
 * onPreExecute shows a progress dialog. The background step builds the request URL from the
 * article id, ticket count, user credentials, app type, channel, version and device id, then
 * parses the reply into a MonthTicketBean. onPostExecute closes the progress dialog before
 * reacting: a success code records the vote in the local database, and a failure code is mapped
 * from the server's message to a readable reason.
 */
package com.dorvalio.readnovel.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.dorvalio.readnovel.beans.MonthTicketBean;
import com.dorvalio.readnovel.db.orm.dao.XSDBHelper;
import com.dorvalio.readnovel.db.orm.model.MonthTicketRecord;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.j256.ormlite.dao.Dao;
import com.readnovel.base.db.orm.DBHelper;
import com.readnovel.base.http.HttpHelper;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.LogUtils;
import com.readnovel.base.util.PhoneUtils;
import com.readnovel.base.util.ViewUtils;
import com.xs.webad.R;

import java.sql.SQLException;
import java.util.Date;
import java.util.Random;

/**
 * <strong>描述: </strong>
 * <p>
 * 投月票任务
 * </p>
 */
public class MonthTicketTask extends EasyTask<Activity, Void, Void, MonthTicketBean> {
	
	private ProgressDialog pd;
	private String articleid;
	private String bonus;
	private String uid;
	private String token;
	/**
	 * Obtained once in the constructor and used only after a successful vote to store the record.
	 */
	private XSDBHelper dbHelper;
	
	public MonthTicketTask(Activity caller, String articleId, String bonus, String uid, String token) {
		super(caller);
		this.articleid = articleId;
		this.bonus = bonus;
		this.uid = uid;
		this.token = token;
		this.dbHelper = (XSDBHelper) DBHelper.getHelper(XSDBHelper.class);
	}
	
	/**
	 * Picks one of the success messages at random; the array must be non-empty, as Random.nextInt
	 * throws for a bound of zero.
	 */
	private String getRandomSucMsg(){
		String[] msgArray = caller.getResources().getStringArray(R.array.month_ticket_success_msg);
		int index = new Random().nextInt(msgArray.length);
		return msgArray[index];
	}
	
	@Override
	public MonthTicketBean doInBackground(Void... arg0) {
		String pt = caller.getResources().getString(R.string.apptype);
		String channel = caller.getResources().getString(R.string.channel);
		String version = CommonUtils.getAppVersionCode(caller) + "";
		String imsi = PhoneUtils.getPhoneImei(caller);
		// The format arguments are positional, so their order must match the placeholders:
		// articleid, send_num, userid, token, v, ct, pt, srcid, imei.
		String requestUrl = String.format("https://opendata.host.example/web/user.php?"
				+ "a=sub_send_yuepiao&articleid=%s&send_num=%s&userid=%s&token=%s&v=%s&ct=%s&pt=%s&srcid=%s&imei=%s", articleid,
				bonus, uid, token ,version,"android",pt,channel,imsi);
		requestUrl += CommonUtils.getPublicArgs(caller);
		return HttpHelper.get(requestUrl, null, MonthTicketBean.class);
	}
	
	@Override
	public void onPostExecute(MonthTicketBean result) {
		// pd is set in onPreExecute, so this relies on that hook having run first.
		pd.cancel();
		// A reply whose code is neither "1" nor "2" closes the progress dialog and shows nothing.
		if(result != null){
			if("1".equals(result.getCode())){
				//投递成功
				try {
					Dao<MonthTicketRecord,String> dao = dbHelper.getDao(MonthTicketRecord.class);
					MonthTicketRecord record = new MonthTicketRecord();
					record.setBookId(articleid);
					record.setUserId(uid);
					record.setAddTime(new Date(System.currentTimeMillis()));
					// createIfNotExists avoids a duplicate row for the same record; a database
					// error is only logged and the success dialog is still shown.
					dao.createIfNotExists(record);
				} catch (SQLException e) {
					LogUtils.error(e.getMessage(), e);
				}
				ViewUtils.showDialog(caller, "温馨提示", getRandomSucMsg(), null);
			}else if("2".equals(result.getCode())){
				//失败的种种原因
				if("yuepiao is empty".equals(result.getMsg())){
					// Only this reason offers an action: confirming the dialog calls
					// CommonUtils.goToConsume.
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							CommonUtils.goToConsume(caller);
						}
					};
					ViewUtils.showDialog(caller, "温馨提示", "投月票失败，用户余额不足", listener);
				}else if("reduce yuepiao num failed".equals(result.getMsg())){
					ViewUtils.showDialog(caller, "温馨提示", "投月票失败，月票余额不足！", null);
				}else if("articleid or bonus error".equals(result.getMsg())){
					ViewUtils.showDialog(caller, "温馨提示", "投月票失败，作品id或月票数错误", null);
				}else if("yuepiao num not enough".equals(result.getMsg())){
					ViewUtils.showDialog(caller, "温馨提示", "投月票失败，月票不足！", null);
				}else if("not such user info".equals(result.getMsg())){
					ViewUtils.showDialog(caller, "温馨提示", "投月票失败，用户id无效", null);
				}else if("get user remain failed".equals(result.getMsg())){
					ViewUtils.showDialog(caller, "温馨提示", "投月票失败，获取用户余额失败", null);
				}else if("send failed".equals(result.getMsg())){
					ViewUtils.showDialog(caller, "温馨提示", "投月票失败，发送失败", null);
				}else if("article is not vip".equals(result.getMsg())){
					ViewUtils.showDialog(caller, "温馨提示", "投月票失败！免费作品不参与月票投送！", null);
				}else if("must paid this article before".equals(result.getMsg())){
					ViewUtils.showDialog(caller, "温馨提示", "投月票失败！非订阅作品不参与月票投送！", null);
				}else{
					ViewUtils.showDialog(caller, "温馨提示", "投月票失败，其它错误", null);
				}
			}
		}else{
			ViewUtils.showDialog(caller, "温馨提示", "投月票失败，请检查网络状体！", null);
		}
		
	}
	
	@Override
	public void onPreExecute() {
		pd=ViewUtils.progressLoading(caller);
	}
	
}
