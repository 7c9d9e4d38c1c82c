/*
 * Parses a game-list reply into a GameListResponse for a ResultCallback. The raw text is
 * URL-decoded when not empty and parsed as JSON. A success "status" turns each entry of the "game"
 * array into a GameItem, hands the response to DataCache.addGameList, then calls onSuccess. Other
 * statuses pass on the server's "error" code, and parse failures report ERROR_NETWORK.
 */
package cn.mibetia.gamecenter.api;

import android.content.Context;

import cn.mibetia.gamecenter.api2.DataCache;
import cn.mibetia.gamecenter.config.ErrorCodes;
import cn.mibetia.gamecenter.model.GameItem;
import cn.mibetia.gamecenter.response.GameListResponse;
import cn.mibetia.gamecenter.util.StringUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameListParser implements ResponseListener {

	private Context context;

	private ResultCallback callback;

	public GameListParser(Context context, ResultCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void onResponse(String ret, Object obj) {

		// Decode failures are logged only, and parsing continues with the raw text.
		if (!StringUtils.isEmpty(ret)) {
			try {
				ret = URLDecoder.decode(ret, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			// Empty or malformed text throws here and becomes ERROR_NETWORK.
			JSONObject jsonObj = new JSONObject(ret);

			int status = jsonObj.getInt("status");

			GameListResponse gameList = new GameListResponse();

			gameList.setStatus(status);

			if (ErrorCodes.SUCCESS == status) {

				// The list is under "game", unlike the "record" and "banner" arrays of the other
				// parsers.
				JSONArray itemlist = jsonObj.getJSONArray("game");

				List<GameItem> gamelist = new ArrayList<GameItem>();

				// Each entry needs all eight keys. One missing or mistyped value, such as a
				// non-numeric "score", discards the whole page with ERROR_NETWORK.
				for (int i = 0; i < itemlist.length(); i++) {

					GameItem item = new GameItem();

					JSONObject itemObj = itemlist.getJSONObject(i);

					item.setGameid(itemObj.getInt("gameid"));
					item.setImageUrl(itemObj.getString("imgurl"));
					item.setImageId(itemObj.getInt("imgid"));
					item.setName(itemObj.getString("name"));
					item.setType(itemObj.getString("type"));
					item.setDescription(itemObj.getString("description"));
					item.setScore(itemObj.getDouble("score"));
					item.setPacketid(itemObj.getString("packetid"));

					gamelist.add(item);
				}

				gameList.setGameList(gamelist);

				// The cache call comes before onSuccess, so listeners run after the cache has
				// received this page.
				DataCache.getInstance().addGameList(context, gameList);

				callback.onSuccess(gameList);
			} else {
				// A failure reply lacking "error" throws and is reported as ERROR_NETWORK.
				gameList.setErrorCode(jsonObj.getInt("error"));

				callback.onError(gameList.getErrorCode(), "");
			}
		} catch (JSONException e) {
			e.printStackTrace();

			callback.onError(ErrorCodes.ERROR_NETWORK, e.getMessage());

		}

	}

	@Override
	public void onError(int errorCode, Exception ex) {
		// Transport failures pass on their code and the exception's message.
		callback.onError(errorCode, ex.getMessage());
	}

}
