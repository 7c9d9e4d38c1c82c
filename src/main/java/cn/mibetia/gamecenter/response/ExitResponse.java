package cn.mibetia.gamecenter.response;

/**
 * 退出广告（110009）
 */
public class ExitResponse extends AdResponse {
}
