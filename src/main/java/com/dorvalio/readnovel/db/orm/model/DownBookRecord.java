/*
 * ORMLite row in down_book_record holding one book's whole-book download state: whether it
 * finished, a chapter id, and how many chapters remain.
 */
package com.dorvalio.readnovel.db.orm.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 整本下载的进度：每本书一行
 */
@DatabaseTable(tableName = "down_book_record")
public class DownBookRecord {
	/**
	 * Primary key, so each book has at most one row.
	 */
	@DatabaseField(id = true)
	private String articleid;
	/** 1 为已下载完 */
	@DatabaseField
	private int isfinished;
	@DatabaseField
	private String last_chapterid;
	/** 还要下载的章节数 */
	@DatabaseField
	private int remain_size;

	public String getArticleid() {
		return articleid;
	}

	public void setArticleid(String articleid) {
		this.articleid = articleid;
	}

	public int getIsfinished() {
		return isfinished;
	}

	public void setIsfinished(int isfinished) {
		this.isfinished = isfinished;
	}

	public String getLast_chapterid() {
		return last_chapterid;
	}

	public void setLast_chapterid(String last_chapterid) {
		this.last_chapterid = last_chapterid;
	}

	public int getRemain_size() {
		return remain_size;
	}

	public void setRemain_size(int remain_size) {
		this.remain_size = remain_size;
	}

	/**
	 * Prints all four columns on one line.
	 */
	@Override
	public String toString() {
		return "DownBookRecord [articleid=" + articleid + ", isfinished=" + isfinished
				+ ", last_chapterid=" + last_chapterid + ", remain_size=" + remain_size + "]";
	}
}
