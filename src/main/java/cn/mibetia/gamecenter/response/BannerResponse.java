package cn.mibetia.gamecenter.response;

/**
 * 浮标广告（110007）
 */
public class BannerResponse extends AdResponse {
}
