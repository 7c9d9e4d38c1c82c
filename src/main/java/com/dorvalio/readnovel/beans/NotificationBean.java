package com.dorvalio.readnovel.beans;

/**
 * 启动时服务器下发的公告：有url时是一个网页公告，否则显示标题和内容。
 */
public class NotificationBean {

	private String code;
	private String id;
	private String title;
	private String content;
	private String url;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
