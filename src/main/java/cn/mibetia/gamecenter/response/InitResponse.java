/*
 * Keeps the content string of the login call as received; it is null until set.
 */
package cn.mibetia.gamecenter.response;

/**
 * 登录（110001）返回的内容
 */
public class InitResponse extends BaseResponse {
	private String content;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
