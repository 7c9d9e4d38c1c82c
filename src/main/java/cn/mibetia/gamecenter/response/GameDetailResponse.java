/*
 * Detail payload for one game: plain fields with getters and setters, on top of the common status.
 * Size is an int here, while the list and update models use doubles. Count and version are kept as
 * strings exactly as received. imageList holds image URLs, is stored by reference and stays null
 * unless set.
 */
package cn.mibetia.gamecenter.response;

import java.util.List;

/**
 * 游戏详情（111003）
 */
public class GameDetailResponse extends BaseResponse {
	private String iconUrl;
	private String downloadUrl;
	private String version;
	private String details;
	private String name;
	private int size;
	private String count;
	private double score;
	private String packetName;
	private List<String> imageList;

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDetails() {
		return details;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public String getPacketName() {
		return packetName;
	}

	public void setPacketName(String packetName) {
		this.packetName = packetName;
	}

	public List<String> getImageList() {
		return imageList;
	}

	public void setImageList(List<String> imageList) {
		this.imageList = imageList;
	}
}
