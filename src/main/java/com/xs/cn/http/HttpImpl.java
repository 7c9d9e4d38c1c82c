package com.xs.cn.http;

import java.net.URLEncoder;

import org.json.JSONObject;

import android.content.Context;
import android.util.DisplayMetrics;

import com.dorvalio.readnovel.common.PhoneInfo;
import com.dorvalio.readnovel.utils.CommonUtils;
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
}
