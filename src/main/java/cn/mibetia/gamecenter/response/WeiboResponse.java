package cn.mibetia.gamecenter.response;

/**
 * 公告（110008）
 */
public class WeiboResponse extends AdResponse {
}
