/*
 * Parses the exit-ad reply into an ExitResponse and delivers it to a ResultCallback. The raw text
 * is URL-decoded and parsed as JSON, and "status" decides the path. On success each "record" entry
 * becomes an EWanAdItem, the response is stored through DataCache.setExit, and onSuccess follows.
 * Otherwise the server's "error" code is sent to onError.
 */
package cn.mibetia.gamecenter.api;

import android.content.Context;

import cn.mibetia.gamecenter.api2.DataCache;
import cn.mibetia.gamecenter.config.ErrorCodes;
import cn.mibetia.gamecenter.response.ExitResponse;
import cn.mibetia.gamecenter.util.StringUtils;
import cn.mibetia.gamecenter.open.EWanAdItem;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdExitParser implements ResponseListener {

	private Context context;

	private ResultCallback callback;

	public AdExitParser(Context context, ResultCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void onResponse(String ret, Object obj) {
		// Decoding is skipped for empty text. A decoding failure is only logged, and parsing
		// continues with the original string.
		if (!StringUtils.isEmpty(ret)) {
			try {
				ret = URLDecoder.decode(ret, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			// Empty or malformed text fails here and is reported as ERROR_NETWORK by the catch
			// block.
			JSONObject jsonObj = new JSONObject(ret);

			int status = jsonObj.getInt("status");

			ExitResponse adexitResponse = new ExitResponse();

			adexitResponse.setStatus(status);

			if (ErrorCodes.SUCCESS == status) {

				JSONArray itemlist = jsonObj.getJSONArray("record");

				List<EWanAdItem> adexitList = new ArrayList<EWanAdItem>();

				// Each record must carry all eleven keys with the right types. A single gap
				// throws, and the reply as a whole is reported as ERROR_NETWORK, with no partial
				// list.
				for (int i = 0; i < itemlist.length(); i++) {

					EWanAdItem item = new EWanAdItem();

					JSONObject itemObj = itemlist.getJSONObject(i);
										
					item.setAdsid(itemObj.getString("adsid"));
					item.setImageurl(itemObj.getString("imageurl"));
					item.setDownloadurl(itemObj.getString("downloadurl"));
					item.setTotype(itemObj.getInt("totype"));
					item.setGameid(itemObj.getInt("gameid"));
					item.setPacketid(itemObj.getString("packetid"));
					// The reply key is "packetname" although the value goes to setPackagename.
					item.setPackagename(itemObj.getString("packetname"));
					item.setMid(itemObj.getInt("mid"));
					item.setName(itemObj.getString("gamename"));
					item.setImageWidth(itemObj.getInt("imgw"));
					item.setImageHeight(itemObj.getInt("imgh"));

					adexitList.add(item);
				}

				adexitResponse.setAdList(adexitList);

				// The exit ads are cached before listeners hear of them, so a later cache read
				// matches what onSuccess delivered.
				DataCache.getInstance().setExit(context, adexitResponse);

				callback.onSuccess(adexitResponse);
			} else {
				// If the server omits "error", this throws and the catch block reports
				// ERROR_NETWORK instead.
				adexitResponse.setErrorCode(jsonObj.getInt("error"));

				callback.onError(adexitResponse.getErrorCode(), "");
			}

		} catch (JSONException e) {
			e.printStackTrace();

			callback.onError(ErrorCodes.ERROR_NETWORK, e.getMessage());

		}

	}

	@Override
	public void onError(int errorCode, Exception ex) {
		// Transport errors keep their code, and only the exception's message text is passed on.
		callback.onError(errorCode, ex.getMessage());
	}

}
