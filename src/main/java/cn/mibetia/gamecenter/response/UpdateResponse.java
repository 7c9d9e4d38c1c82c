/*
 * Holds the updatable games. Whichever of the two setters runs last decides the list, and
 * getUpdateList returns null until one of them runs.
 */
package cn.mibetia.gamecenter.response;

import cn.mibetia.gamecenter.model.UpdateItem;

import java.util.List;

/**
 * 可更新的游戏（110005）；setGameList 和 setUpdateList 设的是同一个列表
 */
public class UpdateResponse extends BaseResponse {
	private List<UpdateItem> updateList;

	public void setGameList(List<UpdateItem> list) {
		this.updateList = list;
	}

	public void setUpdateList(List<UpdateItem> list) {
		this.updateList = list;
	}

	public List<UpdateItem> getUpdateList() {
		return updateList;
	}
}
