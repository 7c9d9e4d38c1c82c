/*
 * Turns a banner-ad reply from the server into an AdBannerResponse and reports it through a
 * ResultCallback. onResponse URL-decodes the raw text and reads the JSON "status". On success it
 * builds one EWanAdItem for each entry in "record", stores the response in DataCache and then
 * calls onSuccess. Any other status forwards the server's "error" code. Transport failures arrive
 * through onError and are passed on unchanged.
 */
package cn.mibetia.gamecenter.api;

import android.content.Context;

import cn.mibetia.gamecenter.api2.DataCache;
import cn.mibetia.gamecenter.config.ErrorCodes;
import cn.mibetia.gamecenter.response.AdBannerResponse;
import cn.mibetia.gamecenter.util.StringUtils;
import cn.mibetia.gamecenter.open.EWanAdItem;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdBannerParser implements ResponseListener {

	private Context context;

	private ResultCallback callback;

	public AdBannerParser(Context context, ResultCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void onResponse(String ret, Object obj) {
		// Empty input is not decoded. If decoding fails, for example on a malformed percent
		// escape, the undecoded text is parsed as it is, so the fault only surfaces as a JSON
		// error below.
		if (!StringUtils.isEmpty(ret)) {
			try {
				ret = URLDecoder.decode(ret, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			// An empty or non-JSON body throws JSONException here and ends in the ERROR_NETWORK
			// branch.
			JSONObject jsonObj = new JSONObject(ret);

			int status = jsonObj.getInt("status");

			AdBannerResponse adbannerResponse = new AdBannerResponse();

			adbannerResponse.setStatus(status);

			if (ErrorCodes.SUCCESS == status) {

				JSONArray itemlist = jsonObj.getJSONArray("record");

				List<EWanAdItem> adBannerList = new ArrayList<EWanAdItem>();

				// Every field is read with a strict getter, so one record with a missing key
				// throws and the whole list is dropped. In that case nothing is cached and onError
				// receives ERROR_NETWORK.
				for (int i = 0; i < itemlist.length(); i++) {

					EWanAdItem item = new EWanAdItem();

					JSONObject itemObj = itemlist.getJSONObject(i);
					
					item.setAdsid(itemObj.getString("adsid"));
					
					item.setImageurl(itemObj.getString("imageurl"));
					item.setDownloadurl(itemObj.getString("downloadurl"));
					item.setTotype(itemObj.getInt("totype"));
					item.setGameid(itemObj.getInt("gameid"));
					item.setPacketid(itemObj.getString("packetid"));
					item.setPackagename(itemObj.getString("packetname"));
					item.setMid(itemObj.getInt("mid"));
					item.setName(itemObj.getString("gamename"));
					item.setImageWidth(itemObj.getInt("imgw"));
					item.setImageHeight(itemObj.getInt("imgh"));

					adBannerList.add(item);
				}

				adbannerResponse.setAdList(adBannerList);

				// The cache is written before the callback runs, so code reacting to onSuccess can
				// already read the new banner data.
				DataCache.getInstance().setBanner(context, adbannerResponse);

				callback.onSuccess(adbannerResponse);
			} else {
				// A failure reply without an "error" key throws here, so the caller sees
				// ERROR_NETWORK instead of a server code.
				adbannerResponse.setErrorCode(jsonObj.getInt("error"));

				callback.onError(adbannerResponse.getErrorCode(), "");
			}

		} catch (JSONException e) {
			e.printStackTrace();

			callback.onError(ErrorCodes.ERROR_NETWORK, e.getMessage());

		}

	}

	@Override
	public void onError(int errorCode, Exception ex) {
		// The exception's message becomes the callback message, and no response object is built.
		callback.onError(errorCode, ex.getMessage());
	}

}
