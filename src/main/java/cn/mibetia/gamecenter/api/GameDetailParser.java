/*
 * Parses one game's detail reply into a GameDetailResponse. The reply is URL-decoded and parsed as
 * JSON. On a success "status" it reads flat fields and the screenshot list, stores the result in
 * DataCache under the game id given at construction, and calls onSuccess. Other statuses report
 * the server's "error" code, and parse failures report ERROR_NETWORK.
 */
package cn.mibetia.gamecenter.api;

import android.content.Context;

import cn.mibetia.gamecenter.api2.DataCache;
import cn.mibetia.gamecenter.config.ErrorCodes;
import cn.mibetia.gamecenter.response.GameDetailResponse;
import cn.mibetia.gamecenter.util.StringUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameDetailParser implements ResponseListener {

	private Context context;

	private ResultCallback callback;

	/**
	 * Cache key for this detail. The parser reads no game id from the reply, so the one passed in
	 * decides where the result is stored.
	 */
	private int gameId;

	public GameDetailParser(Context context, int gameid, ResultCallback callback) {
		this.context = context;
		this.callback = callback;

		gameId = gameid;
	}

	@Override
	public void onResponse(String ret, Object obj) {
		// A failed decode is logged, and the undecoded text is parsed.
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

			GameDetailResponse gameDetail = new GameDetailResponse();

			gameDetail.setStatus(status);

			if (ErrorCodes.SUCCESS == status) {

				// Every field is read strictly, so a single missing or mistyped key makes the
				// whole reply count as ERROR_NETWORK.
				gameDetail.setIconUrl(jsonObj.getString("iconurl"));
				gameDetail.setDownloadUrl(jsonObj.getString("downloadurl"));
				gameDetail.setVersion(jsonObj.getString("version"));
				gameDetail.setDetails(jsonObj.getString("details"));
				gameDetail.setName(jsonObj.getString("name"));
				// "size" must be an integer and "score" a number, while "count" is kept as a
				// string.
				gameDetail.setSize(jsonObj.getInt("size"));
				gameDetail.setCount(jsonObj.getString("count"));
				gameDetail.setScore(jsonObj.getDouble("score"));
				gameDetail.setPacketName(jsonObj.getString("packetname"));

				// Each "imglist" entry is an object. Only its "imgurl" is kept, in array order, so
				// an entry without it aborts the parse.
				JSONArray itemlist = jsonObj.getJSONArray("imglist");

				List<String> imglist = new ArrayList<String>();

				for (int i = 0; i < itemlist.length(); i++) {
					JSONObject itemObj = itemlist.getJSONObject(i);
					String url = itemObj.getString("imgurl");

					imglist.add(url);
				}

				gameDetail.setImageList(imglist);

				// Stored under gameId before the callback, so listeners can read the detail back
				// from the cache.
				DataCache.getInstance().putGameDetail(context, gameId,
						gameDetail);

				callback.onSuccess(gameDetail);
			} else {
				// A failure reply without "error" throws and is reported as ERROR_NETWORK.
				gameDetail.setErrorCode(jsonObj.getInt("error"));

				callback.onError(gameDetail.getErrorCode(), "");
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
