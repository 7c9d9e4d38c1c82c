/*
 * Parses the page-banner reply into a PageBannerResponse for a ResultCallback. The raw text is
 * URL-decoded when not empty and parsed as JSON. A success "status" turns every entry of the
 * "banner" array into a BannerItem, caches the response through DataCache.setPageBanner and then
 * calls onSuccess. Other statuses report the server's "error" code, and any parse problem reports
 * ERROR_NETWORK.
 */
package cn.mibetia.gamecenter.api;

import android.content.Context;

import cn.mibetia.gamecenter.api2.DataCache;
import cn.mibetia.gamecenter.config.ErrorCodes;
import cn.mibetia.gamecenter.model.BannerItem;
import cn.mibetia.gamecenter.response.PageBannerResponse;
import cn.mibetia.gamecenter.util.StringUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerParser implements ResponseListener {

	private Context context;

	private ResultCallback callback;

	public BannerParser(Context context, ResultCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void onResponse(String ret, Object obj) {

		// A decode failure is only logged, and the undecoded text is parsed instead.
		if (!StringUtils.isEmpty(ret)) {
			try {
				ret = URLDecoder.decode(ret, "UTF-8");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		try {
			JSONObject jsonObj = new JSONObject(ret);

			int status = jsonObj.getInt("status");

			PageBannerResponse bannerResponse = new PageBannerResponse();

			bannerResponse.setStatus(status);

			if (ErrorCodes.SUCCESS == status) {

				// The list lives under "banner" here, not "record" as in the ad parsers.
				JSONArray itemlist = jsonObj.getJSONArray("banner");

				List<BannerItem> banner = new ArrayList<BannerItem>();

				// All four keys are read strictly, so one incomplete entry discards the whole
				// banner list and yields ERROR_NETWORK.
				for (int i = 0; i < itemlist.length(); i++) {

					BannerItem item = new BannerItem();

					JSONObject itemObj = itemlist.getJSONObject(i);

					item.setGameid(itemObj.getInt("gameid"));
					item.setImageUrl(itemObj.getString("imgurl"));
					item.setImageId(itemObj.getInt("imgid"));
					item.setPacketid(itemObj.getString("packetid"));

					banner.add(item);
				}

				bannerResponse.setBannerList(banner);

				// The cache is updated before the callback, so listeners reading the cache see
				// this banner list.
				DataCache.getInstance().setPageBanner(context, bannerResponse);

				callback.onSuccess(bannerResponse);
			} else {
				// A failure reply without "error" throws and is reported as ERROR_NETWORK.
				bannerResponse.setErrorCode(jsonObj.getInt("error"));

				callback.onError(bannerResponse.getErrorCode(), "");
			}

		} catch (JSONException e1) {
			e1.printStackTrace();

			callback.onError(ErrorCodes.ERROR_NETWORK, e1.getMessage());

		}

	}

	@Override
	public void onError(int errorCode, Exception ex) {
		// The error code passes through unchanged, together with the exception's message.
		callback.onError(errorCode, ex.getMessage());
	}

}
