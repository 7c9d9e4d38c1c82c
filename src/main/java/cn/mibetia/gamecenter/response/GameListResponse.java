/*
 * Holds the game list. It starts as an empty ArrayList, so readers get an empty list rather than
 * null unless setGameList is passed null.
 */
package cn.mibetia.gamecenter.response;

import cn.mibetia.gamecenter.model.GameItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏列表（110002）；getGames 和 getItems 是同一个列表
 */
public class GameListResponse extends BaseResponse {
	private List<GameItem> games = new ArrayList<GameItem>();

	public void setGameList(List<GameItem> games) {
		this.games = games;
	}

	public List<GameItem> getGames() {
		return games;
	}

	public List<GameItem> getItems() {
		return games;
	}
}
