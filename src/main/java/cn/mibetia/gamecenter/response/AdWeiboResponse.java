/*
 * Subclass that adds nothing to WeiboResponse and shares its ad list and status fields.
 */
package cn.mibetia.gamecenter.response;

public class AdWeiboResponse extends WeiboResponse {
}
