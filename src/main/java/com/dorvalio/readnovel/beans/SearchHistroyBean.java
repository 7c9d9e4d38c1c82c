/*
 * One search entry as three plain strings; nothing is parsed or checked, and each is null until
 * set.
 */
package com.dorvalio.readnovel.beans;

/**
 * 搜索历史
 */
public class SearchHistroyBean {
	private String content;
	private String time;
	private String uid;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
}
