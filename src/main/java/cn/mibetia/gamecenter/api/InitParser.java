/*
 * Parses the initialisation reply into an InitResponse. After URL-decoding and JSON parsing, a
 * success "status" stores the "content" string, caches the response through DataCache.setInitInfo
 * and calls onSuccess. Any other status reports the server's "error" code, and unparseable text
 * reports ERROR_NETWORK.
 */
package cn.mibetia.gamecenter.api;

import android.content.Context;

import cn.mibetia.gamecenter.api2.DataCache;
import cn.mibetia.gamecenter.config.ErrorCodes;
import cn.mibetia.gamecenter.response.InitResponse;
import cn.mibetia.gamecenter.util.StringUtils;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class InitParser implements ResponseListener {

	private Context context;

	private ResultCallback callback;

	public InitParser(Context context, ResultCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void onResponse(String ret, Object obj) {
		// A failed decode leaves the text as received.
		if (!StringUtils.isEmpty(ret)) {
			try {
				ret = URLDecoder.decode(ret, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			JSONObject jsonObj = new JSONObject(ret);

			int status = jsonObj.getInt("status");

			InitResponse initResponse = new InitResponse();

			initResponse.setStatus(status);

			if (ErrorCodes.SUCCESS == status) {
				// A success reply must contain "content" as a string. Otherwise the catch block
				// reports ERROR_NETWORK and nothing is cached.
				initResponse.setContent(jsonObj.getString("content"));

				DataCache.getInstance().setInitInfo(context, initResponse);

				callback.onSuccess(initResponse);
			} else {
				// Without an "error" key this throws, and the reply is reported as ERROR_NETWORK.
				initResponse.setErrorCode(jsonObj.getInt("error"));

				callback.onError(initResponse.getErrorCode(), "");
			}

		} catch (JSONException e) {
			e.printStackTrace();

			callback.onError(ErrorCodes.ERROR_NETWORK, e.getMessage());

		}

	}

	@Override
	public void onError(int errorCode, Exception ex) {
		// The transport error code is forwarded with the exception's message.
		callback.onError(errorCode, ex.getMessage());
	}

}
