/*
 * A serializable bean that carries the data of one ad: its name, title, package and packet
 * identifiers, game id, target type, download, image and icon URLs, ad id, ad type, summary, image
 * size and a download id. It holds no logic: each field is written by a setter and read back by a
 * getter, with no checks. Accessor names do not follow the field names' casing, so code must use
 * them exactly as spelled, for example getPackagename for packageName, and setDwonid paired with
 * getDownid for downId.
 */
package cn.mibetia.gamecenter.open;

import java.io.Serializable;

public class EWanAdItem implements Serializable {
	private String name;
	private String adstitle;
	private String packageName;
	private String packetId;
	private int gameId;
	/**
	 * mid, gameId, toType and adType are plain ints with no fixed range; they default to 0.
	 */
	private int mid;
	private int toType;
	private String downloadUrl;
	private String imageUrl;
	private String adsId;
	private int adType;
	private String adsSummary;
	private String iconUrl;
	/**
	 * The accessor pair for adsSummary is spelled getAdssummary and setAdssummary, all lowercase
	 * after "get" and "set".
	 */
	public String getAdssummary() {
		return adsSummary;
	}

	public void setAdssummary(String adssummary) {
		this.adsSummary = adssummary;
	}

	//针对图片广告
	private int imageWidth;
	private int imageHeight;
	
	/**
	 * The explicit 0 is the same as the int default, so an item whose download id is never set
	 * reports 0.
	 */
	private int downId=0;

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String url) {
		iconUrl = url;
	}
	
	public void setAdType(int adType){
		this.adType = adType;
	}
	
	public int getAdType(){
		return adType;
	}
	
	/**
	 * The setter is spelled setDwonid while its getter is getDownid, so callers must use the two
	 * different spellings.
	 */
	public void setDwonid(int downid){
		this.downId = downid;
	}
	
	public int getDownid(){
		return downId;
	}

	public void setImageWidth(int w) {
		imageWidth = w;
	}

	public void setImageHeight(int h) {
		imageHeight = h;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setAdstitle(String title) {
		this.adstitle = title;
	}

	public String getAdstitle() {
		return adstitle;
	}

	public int getMid() {
		return mid;
	}

	public void setMid(int id) {
		this.mid = id;
	}

	public String getPackagename() {
		return packageName;
	}

	public void setPackagename(String name) {
		this.packageName = name;
	}

	public String getPacketid() {
		return packetId;
	}

	public void setPacketid(String id) {
		this.packetId = id;
	}

	public int getGameid() {
		return gameId;
	}

	public void setGameid(int id) {
		this.gameId = id;
	}

	public int getTotype() {
		return toType;
	}

	public void setTotype(int type) {
		this.toType = type;
	}

	public String getDownloadurl() {
		return downloadUrl;
	}

	public void setDownloadurl(String url) {
		this.downloadUrl = url;
	}

	public String getImageurl() {
		return imageUrl;
	}

	public void setImageurl(String url) {
		this.imageUrl = url;
	}

	public void setAdsid(String id) {
		this.adsId = id;
	}

	public String getAdsid() {
		return adsId;
	}

}
