/*
 * Turns an ad server reply into an AdResponse, caches it and reports the outcome through the
 * ResultCallback given at construction. onResponse URL-decodes the text, parses the JSON and
 * branches on "status". On success each "record" entry becomes an EWanAdItem tagged with this
 * handler's adType, and the list is stored in DataCache under that same type. Any other status, a
 * parse failure or a transport error (onError) goes to callback.onError.
 */
package cn.mibetia.gamecenter.api;

import android.content.Context;

import cn.mibetia.gamecenter.api2.DataCache;
import cn.mibetia.gamecenter.api2.JsonHelper;
import cn.mibetia.gamecenter.config.ErrorCodes;
import cn.mibetia.gamecenter.open.EWanAdItem;
import cn.mibetia.gamecenter.response.AdResponse;
import cn.mibetia.gamecenter.util.StringUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdResponseHandler implements ResponseListener {

	private ResultCallback callback;
	private Context context;
	private int adType;

	public AdResponseHandler(Context context,int adType,ResultCallback callback) {
		this.context = context;
		this.callback = callback;
		this.adType=adType;
	}

	@Override
	public void onResponse(String result, Object extra) {
		// If decoding fails, the undecoded text is kept and parsing still goes ahead.
		if (!StringUtils.isEmpty(result)) {
			try {
				result = URLDecoder.decode(result, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			// An empty reply throws JSONException here, so it is reported as ERROR_NETWORK.
			JSONObject jsonObj = new JSONObject(result);
			int status = jsonObj.getInt("status");
			AdResponse publicAd = new AdResponse();
			publicAd.setStatus(status);
			if (ErrorCodes.SUCCESS == status) {
				JSONArray itemlist = jsonObj.getJSONArray("record");
				List<EWanAdItem> adList = new ArrayList<EWanAdItem>();
				for (int i = 0; i < itemlist.length(); i++) {
					EWanAdItem item = new EWanAdItem();
					JSONObject itemObj = itemlist.getJSONObject(i);
					// Missing or mistyped fields fall back to the given defaults instead of
					// aborting the list. Note that "totype" defaults to 1, which AdClickHandler
					// treats as a download.
					item.setAdsid(JsonHelper.getStringValue(itemObj, "adsid", ""));
					item.setImageurl(JsonHelper.getStringValue(itemObj, "imageurl", ""));
					item.setDownloadurl(JsonHelper.getStringValue(itemObj, "downloadurl", ""));
					item.setTotype(JsonHelper.getIntValue(itemObj, "totype", 1));
					item.setGameid(JsonHelper.getIntValue(itemObj, "gameid", 0));
					item.setPacketid(JsonHelper.getStringValue(itemObj, "packetid", ""));
					// The package name is read from the key "packetname", not "packagename".
					item.setPackagename(JsonHelper.getStringValue(itemObj, "packetname", ""));
					item.setMid(JsonHelper.getIntValue(itemObj, "mid", 0));
					item.setAdstitle(JsonHelper.getStringValue(itemObj, "adstitle", ""));
					item.setName(JsonHelper.getStringValue(itemObj, "gamename", ""));
					item.setImageWidth(JsonHelper.getIntValue(itemObj, "imgw", 0));
					item.setImageHeight(JsonHelper.getIntValue(itemObj, "imgh", 0));
					item.setAdssummary(JsonHelper.getStringValue(itemObj, "adssummary", ""));
					item.setIconUrl(JsonHelper.getStringValue(itemObj, "iconurl", ""));
					item.setAdType(adType);
					adList.add(item);
				}
				publicAd.setAdList(adList);
				// Replaces any earlier cached ad of the same type.
				DataCache.getInstance().putAd(adType, publicAd);
				callback.onSuccess(publicAd);
			} else {
				// If "error" is absent, the JSONException is caught below and the caller gets
				// ERROR_NETWORK instead.
				publicAd.setErrorCode(jsonObj.getInt("error"));
				callback.onError(publicAd.getErrorCode(), "");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			callback.onError(ErrorCodes.ERROR_NETWORK, e.getMessage());
		}
	}

	@Override
	public void onError(int what, Exception exception) {
		callback.onError(what, exception.getMessage());
	}
}
