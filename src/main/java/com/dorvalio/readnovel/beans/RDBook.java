/*
 * Serializable bean used both for a loaded chapter (text, result code, next chapter, VIP flags)
 * and as a bookshelf reading record. The shelf matches records to books by articleId and shows
 * textTitle as the last read chapter.
 */
package com.dorvalio.readnovel.beans;

import java.io.Serializable;

/**
 * 一章的阅读数据：章节内容，以及书架上的上次阅读记录
 */
public class RDBook implements Serializable {
	/**
	 * Fixed at 1, so stored records stay readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Compared with BFBook.articleid when the shelf looks up this record; a null id never matches.
	 */
	private String articleId;
	private String textId;
	/**
	 * Shown on the shelf as the last read chapter; null there shows the unread text.
	 */
	private String textTitle;
	private String text;
	/** "1" 成功，"2" 需要订阅 */
	private String code;
	private String orderMsg;
	private String finishflag;
	private String nextId;
	private int nextVip;
	private String bookFile;
	private int isVip;
	/** 上次阅读在本章中的位置 */
	private int posi;

	public String getArticleId() {
		return articleId;
	}

	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}

	public String getTextId() {
		return textId;
	}

	public void setTextId(String textId) {
		this.textId = textId;
	}

	public String getTextTitle() {
		return textTitle;
	}

	public void setTextTitle(String textTitle) {
		this.textTitle = textTitle;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getOrderMsg() {
		return orderMsg;
	}

	public void setOrderMsg(String orderMsg) {
		this.orderMsg = orderMsg;
	}

	public String getFinishflag() {
		return finishflag;
	}

	public void setFinishflag(String finishflag) {
		this.finishflag = finishflag;
	}

	public String getNextId() {
		return nextId;
	}

	public void setNextId(String nextId) {
		this.nextId = nextId;
	}

	public int getNextVip() {
		return nextVip;
	}

	public void setNextVip(int nextVip) {
		this.nextVip = nextVip;
	}

	public String getBookFile() {
		return bookFile;
	}

	public void setBookFile(String bookFile) {
		this.bookFile = bookFile;
	}

	public int getIsVip() {
		return isVip;
	}

	public void setIsVip(int isVip) {
		this.isVip = isVip;
	}

	public int getPosi() {
		return posi;
	}

	public void setPosi(int posi) {
		this.posi = posi;
	}
}
