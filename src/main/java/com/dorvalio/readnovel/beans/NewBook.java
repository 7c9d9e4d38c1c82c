/*
 * One search result as plain strings. NewbookAdapter shows title, author with category, and intro;
 * articleid is not displayed there. Unlike BFBook, it is not Serializable.
 */
package com.dorvalio.readnovel.beans;

/**
 * 搜索结果中的一本书
 */
public class NewBook {
	private String articleid;
	private String title;
	private String author;
	private String sortname;
	private String intro;

	public String getArticleid() {
		return articleid;
	}

	public void setArticleid(String articleid) {
		this.articleid = articleid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getSortname() {
		return sortname;
	}

	public void setSortname(String sortname) {
		this.sortname = sortname;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}
}
