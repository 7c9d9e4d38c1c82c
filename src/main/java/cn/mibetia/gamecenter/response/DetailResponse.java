/*
 * Carries the single id returned by a report call; it is 0 until set.
 */
package cn.mibetia.gamecenter.response;

/**
 * 上报返回的下载id（110010、111004）
 */
public class DetailResponse extends BaseResponse {
	private int id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
