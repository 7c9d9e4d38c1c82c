/*
 * Holds the banner items for the carousel. The list is stored by reference and stays null until
 * setBannerList is called.
 */
package cn.mibetia.gamecenter.response;

import cn.mibetia.gamecenter.model.BannerItem;

import java.util.List;

/**
 * 游戏中心轮播图（110011）
 */
public class PageBannerResponse extends BaseResponse {
	private List<BannerItem> bannerList;

	public void setBannerList(List<BannerItem> bannerList) {
		this.bannerList = bannerList;
	}

	public List<BannerItem> getBannerList() {
		return bannerList;
	}
}
