package cn.mibetia.gamecenter.model;

/**
 * 游戏中心轮播图（游戏id、图片、渠道包id）
 */
public class BannerItem extends GameItem {
}
