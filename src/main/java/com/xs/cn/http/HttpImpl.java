package com.xs.cn.http;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;
import android.util.DisplayMetrics;

import com.dorvalio.readnovel.beans.AliPayBean;
import com.dorvalio.readnovel.beans.Chapterinfo;
import com.dorvalio.readnovel.beans.Shubenmulu;
import com.dorvalio.readnovel.common.PhoneInfo;
import com.dorvalio.readnovel.task.AlipayWalletPayTask;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.readnovel.base.http.HttpHelper;
import com.readnovel.base.util.LogUtils;
import com.xs.webad.R;

/**
 * 小说后台的接口，每个方法一个请求。
 */
public class HttpImpl {

	// ---- issue 3: 用户 ----

	/**
	 * 发送本机的硬件信息，服务器为这台设备返回一个游客账号（同一设备总是同一个）：
	 * 用户JSON（code、uid、token、username、password）；失败时为null。
	 */
	public static JSONObject sendHardInfo(Context context) {
		try {
			PhoneInfo info = new PhoneInfo(context);
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			String url = "http://opendata.example/web/user.php?a=hard_info"
					+ "&imei=" + URLEncoder.encode(info.getImei(), "UTF-8")
					+ "&ct=android"
					+ "&pt=" + context.getString(R.string.apptype)
					+ "&v=" + info.getCurrentVersion()
					+ "&srcid=" + context.getString(R.string.channel)
					+ "&screen=" + dm.widthPixels + "x" + dm.heightPixels
					+ CommonUtils.getPublicArgs(context);
			return HttpComm.sendJSONToServer(url);
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}

	// ---- issue 6: 书的目录与更新 ----

	/** 书的全部目录（每章的 id、title、is_vip、update_time） */
	public static final String URL_CATALOG = "http://opendata.bookstore.example/web/store.php?a=chapter_list&articleid=%s";
	/** 书的最后更新时间 */
	public static final String URL_UPDATE_INFO = "http://opendata.bookstore.example/web/store.php?a=update_info&articleid=%s";

	/** 从服务器取书的全部目录；请求失败或服务器说没有这本书时为 null。 */
	public static Shubenmulu ShubenmuluAll(Context context, String aid) {
		try {
			String json = HttpHelper.get(String.format(URL_CATALOG, aid) + CommonUtils.getPublicArgs(context), null);
			if (json == null) {
				return null;
			}
			JSONObject obj = new JSONObject(json);
			if (!"1".equals(obj.optString("code"))) {
				return null;
			}
			JSONArray list = obj.getJSONArray("list");
			Shubenmulu mulu = new Shubenmulu();
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.getJSONObject(i);
				Chapterinfo info = new Chapterinfo();
				info.setId(item.getString("id"));
				info.setTitle(item.optString("title"));
				info.setIs_vip(item.optInt("is_vip"));
				info.setUpdate_time(item.optString("update_time"));
				mulu.getMulist().add(info);
			}
			return mulu;
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}

	/** 书的最后更新时间：{"root":[{"articleid":..,"lastupdate":..}]}；失败时为 null。 */
	public static JSONObject updateInfo(Context context, String aid) {
		try {
			return HttpComm.sendJSONToServer(String.format(URL_UPDATE_INFO, aid) + CommonUtils.getPublicArgs(context));
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}

	/** 服务器上的书架（收藏）：加上 addIds、去掉 delIds（逗号分隔的书号） */
	public static final String URL_SYN_MYFAVOR = "http://opendata.example/web/user.php?a=syn_myfavor&uid=%s&token=%s&addids=%s&delids=%s";

	/** 同步服务器上的书架：{"code":..,"add":"1|0","del":"1|0"}；失败时为 null。 */
	public static JSONObject synMyfavor(Context context, String uid, String token, String addIds, String delIds) {
		try {
			String url = String.format(URL_SYN_MYFAVOR, URLEncoder.encode(uid, "UTF-8"),
					URLEncoder.encode(token == null ? "" : token, "UTF-8"),
					URLEncoder.encode(addIds == null ? "" : addIds, "UTF-8"),
					URLEncoder.encode(delIds == null ? "" : delIds, "UTF-8"));
			return HttpComm.sendJSONToServer(url + CommonUtils.getPublicArgs(context));
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}

	// ---- issue 10: 充值中心 ----

	/** 充值渠道列表 */
	public static final String URL_RECHARGE_CHANNEL = "http://opendata.bookshop.example/web/alipay.php?a=recharge_channel&ct=android&pt=%s&v=%s&srcid=%s";
	/** 支付宝钱包支付：服务器生成并签名订单 */
	public static final String URL_ALIPAY_APP = "http://opendata.bookshop.example/web/alipay.php?a=alipay_app&uid=%s&fee=%s&paymethod=%s&ct=android&pt=%s&v=%s&srcid=%s";
	/** 充值卡支付（手机充值卡、Q币卡） */
	public static final String URL_CARD_PAY = "http://opendata.bookshop.example/web/alipay.php?a=card_pay&cardtype=%s&uid=%s&username=%s&fee=%s&cardno=%s&cardpwd=%s&ct=android&pt=%s&v=%s&srcid=%s";

	/** 充值渠道：{序号: "名称[,url[,默认标记]]"}；失败时为null。 */
	public static JSONObject rechargeChannel(Context context) {
		try {
			String url = String.format(URL_RECHARGE_CHANNEL, context.getString(R.string.apptype),
					new PhoneInfo(context).getCurrentVersion(), context.getString(R.string.channel));
			return HttpComm.sendJSONToServer(url + CommonUtils.getPublicArgs(context));
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}

	/** 服务器为这笔支付宝充值生成的订单与签名（均已URL编码）；失败时为null。 */
	public static AliPayBean alipayApp(Context context, String uid, double money,
			AlipayWalletPayTask.AliPayMethod method) {
		try {
			String url = String.format(URL_ALIPAY_APP, URLEncoder.encode(uid, "UTF-8"), money, method.getTag(),
					context.getString(R.string.apptype), new PhoneInfo(context).getCurrentVersion(),
					context.getString(R.string.channel));
			AliPayBean bean = HttpHelper.get(url + CommonUtils.getPublicArgs(context), null, AliPayBean.class);
			if (bean == null || bean.getContent() == null || bean.getSign() == null) {
				return null;
			}
			return bean;
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * 充值卡支付：cardType 为 "phone_card"（手机充值卡）或 "qq_card"（Q币卡）。
	 * 回答 {"code":..,"msg":..}，code "1" 为支付成功；失败时为null。
	 */
	public static JSONObject cardPay(Context context, String cardType, String uid, String username, int money,
			String cardNo, String cardPwd) {
		try {
			String url = String.format(URL_CARD_PAY, cardType, URLEncoder.encode(uid, "UTF-8"),
					URLEncoder.encode(username == null ? "" : username, "UTF-8"), money,
					URLEncoder.encode(cardNo, "UTF-8"), URLEncoder.encode(cardPwd, "UTF-8"),
					context.getString(R.string.apptype), new PhoneInfo(context).getCurrentVersion(),
					context.getString(R.string.channel));
			return HttpComm.sendJSONToServer(url + CommonUtils.getPublicArgs(context));
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}
}
