package com.xs.cn.http;

import java.net.URLEncoder;

import org.json.JSONObject;

import android.content.Context;
import android.util.DisplayMetrics;

import com.dorvalio.readnovel.beans.NotificationBean;
import com.dorvalio.readnovel.common.PhoneInfo;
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

	// ---- issue 9: 个人中心、余额、签到、公告 ----

	private static final String UC_USER_URL = "http://opendata.example/web/user.php";

	/** 账号请求的公共部分：uid、token、版本、渠道等。 */
	private static String ucArgs(Context context, String uid, String token) throws Exception {
		return "&uid=" + URLEncoder.encode(uid == null ? "" : uid, "UTF-8")
				+ "&token=" + URLEncoder.encode(token == null ? "" : token, "UTF-8")
				+ "&ct=android"
				+ "&pt=" + context.getString(R.string.apptype)
				+ "&v=" + CommonUtils.getAppVersionCode(context)
				+ "&srcid=" + context.getString(R.string.channel)
				+ CommonUtils.getPublicArgs(context);
	}

	private static JSONObject ucAction(Context context, String action, String uid, String token) {
		try {
			return HttpComm.sendJSONToServer(UC_USER_URL + "?a=" + action + ucArgs(context, uid, token));
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * 个人中心的信息：{"code":"1","userinfo":{...}}，uid或token不对时code为"0"；网络错误时为null。
	 */
	public static JSONObject getUserInfo(Context context, String uid, String token) {
		return ucAction(context, "user_center", uid, token);
	}

	/** 阅读币余额：{"code":"1","remain":"…"}；网络错误时为null。 */
	public static JSONObject getUserRemain(Context context, String uid, String token) {
		return ucAction(context, "user_remain", uid, token);
	}

	/**
	 * 每日签到：code "1" 签到成功（bonus为所得阅读币），"2" 今天已签过，都带remain；网络错误时为null。
	 */
	public static JSONObject userSign(Context context, String uid, String token) {
		return ucAction(context, "user_sign", uid, token);
	}

	/** 查询启动公告；没有公告（code不是"1"）或网络错误时为null。uid为"-1"表示没有用户。 */
	public static NotificationBean noticeCheck(Context context, String uid) {
		try {
			String url = UC_USER_URL + "?a=notice_check" + ucArgs(context, uid, "");
			NotificationBean bean = HttpHelper.get(url, null, NotificationBean.class);
			return bean != null && "1".equals(bean.getCode()) ? bean : null;
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}
}
