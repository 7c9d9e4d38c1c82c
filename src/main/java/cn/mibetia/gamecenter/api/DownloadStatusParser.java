/*
 * Parses a download-status reply into a DetailResponse for a ResultCallback. It follows the same
 * decode-then-parse steps as the download-id parser and also reads "downid" on success. On failure
 * it stores the server's "error" code in the response and passes that code to onError. Nothing is
 * cached.
 */
package cn.mibetia.gamecenter.api;

import android.content.Context;

import cn.mibetia.gamecenter.config.ErrorCodes;
import cn.mibetia.gamecenter.response.DetailResponse;
import cn.mibetia.gamecenter.util.StringUtils;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadStatusParser implements ResponseListener {

	private Context context;

	private ResultCallback callback;

	public DownloadStatusParser(Context context, ResultCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void onResponse(String ret, Object obj) {
		// Decoding is skipped for empty text, and a failed decode keeps the original string.
		if (!StringUtils.isEmpty(ret)) {
			try {
				ret = URLDecoder.decode(ret, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			// Unparseable text ends in the ERROR_NETWORK branch below.
			JSONObject jsonObj = new JSONObject(ret);

			int status = jsonObj.getInt("status");

			DetailResponse download = new DetailResponse();

			download.setStatus(status);

			if (ErrorCodes.SUCCESS == status) {
				download.setId(jsonObj.getInt("downid"));

				callback.onSuccess(download);
			} else {

				// If "error" is missing, this throws and the reply is reported as ERROR_NETWORK.
				download.setErrorCode(jsonObj.getInt("error"));

				callback.onError(download.getErrorCode(), "");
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
