/*
 * Asks the server for the new-user reading-coin gift. doInBackground builds the signed url from
 * app and device values and sends it. onPostExecute records the outcome so the request is not
 * repeated, and shows the server's message when coins were granted.
 */
package com.dorvalio.readnovel.task;

import android.app.Activity;
import android.widget.Toast;

import com.dorvalio.readnovel.common.LocalStore;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.dorvalio.readnovel.utils.Util;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.PhoneUtils;
import com.xs.cn.http.HttpComm;
import com.xs.webad.R;

import org.json.JSONObject;

/**
 * 新用户领取赠送的阅读币（a=get_special_free_ydb）。url里依次填入 ct、pt、v、srcid、uid、imei、
 * install_type（新安装为1，覆盖升级为0）、sign，sign 为前七项相连的md5。领到（code 1）或此设备已领过（code 2）后记下，
 * 以后不再请求；领到时提示服务器给的消息。
 */
public class PresentYDBTask extends EasyTask<Activity, Void, Void, JSONObject> {

	private String url;
	private String uid;
	private String installType;

	public PresentYDBTask(Activity caller, String url, String uid, boolean newUser) {
		super(caller);
		this.url = url;
		this.uid = uid;
		// Sent as "1" or "0" and included in the signed string.
		this.installType = newUser ? "1" : "0";
	}

	@Override
	public JSONObject doInBackground(Void... params) {
		String ct = "android";
		String pt = caller.getString(R.string.apptype);
		String v = String.valueOf(CommonUtils.getAppVersionCode(caller));
		String srcid = caller.getString(R.string.channel);
		String imei = PhoneUtils.getPhoneImei(caller);
		// The concatenation order must match the order in which the values fill the url.
		String sign = Util.md5(ct + pt + v + srcid + uid + imei + installType);
		// url must hold eight %s slots in this order, with the sign last.
		return HttpComm.sendJSONToServer(String.format(url, ct, pt, v, srcid, uid, imei,
				installType, sign));
	}

	@Override
	public void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		if (result == null) {
			// A missing response leaves the flag unset.
			return;
		}
		String code = result.optString("code");
		if ("1".equals(code) || "2".equals(code)) {
			// Both the granted and the already-claimed answers mark this device as done; only a
			// grant shows a message.
			LocalStore.setVisitsSuccessful(caller, true);
		}
		if ("1".equals(code) && result.optString("msg").length() > 0) {
			Toast.makeText(caller, result.optString("msg"), Toast.LENGTH_LONG).show();
		}
	}
}
