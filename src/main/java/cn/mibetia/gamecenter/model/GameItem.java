/*
 * Plain serializable holder for one entry of the game list, filled through setters and read by the
 * list rows and the detail launch. Being Serializable, it can be put into an Intent or Bundle as
 * it is.
 */
package cn.mibetia.gamecenter.model;

import java.io.Serializable;

/**
 * 游戏列表中的一项
 */
public class GameItem implements Serializable {
	private int gameid;
	private String imageUrl;
	private int imageId;
	private String name;
	private String type;
	private String description;
	/**
	 * Shown in the list row after the type as the rating text.
	 */
	private double score;
	/**
	 * Passed to the detail page, together with gameid and imageId, when a row is clicked.
	 */
	private String packetid;

	public int getGameid() {
		return gameid;
	}

	public void setGameid(int gameid) {
		this.gameid = gameid;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public int getImageId() {
		return imageId;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public String getPacketid() {
		return packetid;
	}

	public void setPacketid(String packetid) {
		this.packetid = packetid;
	}
}
