/*
 * Subclass that adds nothing to BannerResponse; it is a distinct type with the same ad list and
 * status fields.
 */
package cn.mibetia.gamecenter.response;

public class AdBannerResponse extends BannerResponse {
}
