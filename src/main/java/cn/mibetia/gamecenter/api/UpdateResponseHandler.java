/*
 * Turns a game-update reply into an UpdateResponse, caches it and reports through the
 * ResultCallback. onResponse URL-decodes the text, parses the JSON and, when "status" equals
 * SUCCESS, builds one UpdateItem per "game" entry. The result replaces the cached update list in
 * DataCache before callback.onSuccess runs. Other statuses, parse failures and transport errors
 * (onError) all reach callback.onError.
 */
package cn.mibetia.gamecenter.api;

import android.content.Context;

import cn.mibetia.gamecenter.api2.DataCache;
import cn.mibetia.gamecenter.config.ErrorCodes;
import cn.mibetia.gamecenter.model.UpdateItem;
import cn.mibetia.gamecenter.response.UpdateResponse;
import cn.mibetia.gamecenter.util.StringUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateResponseHandler implements ResponseListener {

	private ResultCallback callback;
	private Context context;

	public UpdateResponseHandler(Context context,ResultCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void onResponse(String result, Object extra) {
		if (!StringUtils.isEmpty(result)) {
			try {
				result = URLDecoder.decode(result, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			JSONObject jsonObj = new JSONObject(result);
			int status = jsonObj.getInt("status");
			UpdateResponse updateresponse = new UpdateResponse();
			updateresponse.setStatus(status);
			if (ErrorCodes.SUCCESS == status) {
				JSONArray itemlist = jsonObj.getJSONArray("game");
				List<UpdateItem> gamelist = new ArrayList<UpdateItem>();
				for (int i = 0; i < itemlist.length(); i++) {
					UpdateItem item = new UpdateItem();
					JSONObject itemObj = itemlist.getJSONObject(i);
					// These getters are strict, unlike JsonHelper. One missing or mistyped field
					// in any entry throws JSONException, and the whole reply is then reported as
					// ERROR_NETWORK with no partial list.
					item.setGameid(itemObj.getInt("gameid"));
					item.setPackagename(itemObj.getString("packagename"));
					item.setUpdateurl(itemObj.getString("updateurl"));
					item.setUpdateflag(itemObj.getInt("updateflag"));
					item.setGameversion(itemObj.getString("gameversion"));
					item.setSize(itemObj.getDouble("size"));
					item.setOldsize(itemObj.getDouble("oldsize"));
					gamelist.add(item);
				}
				updateresponse.setGameList(gamelist);
				// The cache is written before the callback, so a callback that reads DataCache
				// already sees the new list.
				DataCache.getInstance().setGameUpdate(context, updateresponse);
				callback.onSuccess(updateresponse);
			} else {
				// A missing "error" key also ends in ERROR_NETWORK through the catch below.
				updateresponse.setErrorCode(jsonObj.getInt("error"));
				callback.onError(updateresponse.getErrorCode(), "");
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
