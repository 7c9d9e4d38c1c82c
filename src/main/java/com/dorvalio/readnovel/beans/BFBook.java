/*
 * One book on the shelf, as a serializable bean with no logic of its own. The shelf adapter reads
 * the title, author, source, cover URL, the update flags and the article id, and uses the article
 * id to match reading records and running downloads.
 */
package com.dorvalio.readnovel.beans;

import java.io.Serializable;

/**
 * 书架上的一本书（书架表一行）
 */
public class BFBook implements Serializable {
	/**
	 * Fixed at 1, so serialized shelves stay readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Key matched against RDBook.articleId for the last read chapter and against the keys of
	 * HCData.downingBook for the downloading mark.
	 */
	private String articleid;
	private String title;
	private String author;
	/**
	 * Cover address; the shelf shows a default cover until it loads.
	 */
	private String imageUrl;
	/** "localimport" 为本地导入的书籍 */
	private String source;
	/** 本地书籍的文件路径 */
	private String bookURL;
	private String bookFile;
	private String finishFlag;
	/** 本地书籍的文件类型，如 txt、umd */
	private String fileType;
	/** 1 为网上下载的书籍 */
	private int isFromWeb;
	/** 1 为在线书籍 */
	private int isonline;
	/** 1 为有更新 */
	private int isUp;
	/** 新增章节数 */
	private int updatenumber;
	/** 最新章节的更新时间 */
	private long lastupdate;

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

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getBookURL() {
		return bookURL;
	}

	public void setBookURL(String bookURL) {
		this.bookURL = bookURL;
	}

	public String getBookFile() {
		return bookFile;
	}

	public void setBookFile(String bookFile) {
		this.bookFile = bookFile;
	}

	public String getFinishFlag() {
		return finishFlag;
	}

	public void setFinishFlag(String finishFlag) {
		this.finishFlag = finishFlag;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public int getIsFromWeb() {
		return isFromWeb;
	}

	public void setIsFromWeb(int isFromWeb) {
		this.isFromWeb = isFromWeb;
	}

	public int getIsonline() {
		return isonline;
	}

	public void setIsonline(int isonline) {
		this.isonline = isonline;
	}

	/**
	 * The shelf shows its update mark when this is 1 or updatenumber is above 0.
	 */
	public int getIsUp() {
		return isUp;
	}

	public void setIsUp(int isUp) {
		this.isUp = isUp;
	}

	public int getUpdatenumber() {
		return updatenumber;
	}

	public void setUpdatenumber(int updatenumber) {
		this.updatenumber = updatenumber;
	}

	public long getLastupdate() {
		return lastupdate;
	}

	public void setLastupdate(long lastupdate) {
		this.lastupdate = lastupdate;
	}
}
