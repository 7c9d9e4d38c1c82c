/*
 * With no setters and private fields, values arrive only by reflection, such as a JSON mapper,
 * else stay null.
 */
package com.dorvalio.readnovel.beans;

/**
 * 启动时服务器下发的公告：有url时是一个网页公告，否则显示标题和内容。
 */
public class NotificationBean {

	private String code;
	private String title;
	private String content;
	private String url;

	public String getCode() {
		return code;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getUrl() {
		return url;
	}
}
