/*
 * Plain holder for one push message's fields. UmengPush fills it from the JSON keys type, bookid,
 * url, title and sorce, and the push action reads it; fields left unset keep 0 or null.
 */
package com.readnovel.base.push;

/**
 * 推送消息的内容：动作类型、书号、地址、标题、来源。
 */
public class UmentPushActionBean {
	private int actionType;
	private long bookId;
	private String url;
	private String title;
	private String sorce;

	public int getActionType() {
		return actionType;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public long getBookId() {
		return bookId;
	}

	public void setBookId(long bookId) {
		this.bookId = bookId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSorce() {
		return sorce;
	}

	public void setSorce(String sorce) {
		this.sorce = sorce;
	}
}
