/*
 * Response carrying a list of ad items, stored by reference; getAdItems returns null until
 * setAdList is called.
 */
package cn.mibetia.gamecenter.response;

import cn.mibetia.gamecenter.open.EWanAdItem;

import java.util.List;

/**
 * 广告列表
 */
public class AdResponse extends BaseResponse {
	private List<EWanAdItem> adList;

	public void setAdList(List<EWanAdItem> adList) {
		this.adList = adList;
	}

	public List<EWanAdItem> getAdItems() {
		return adList;
	}
}
