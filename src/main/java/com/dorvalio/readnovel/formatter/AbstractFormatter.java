/*
 * Base for local book parsers. Callers set articleid and bookfile, then call formatFile to split
 * the file into a chapter list saved under articleid. Later they call openbook to turn one chapter
 * into the bytes the reading page displays. Each subclass decides how its file format is parsed.
 */
package com.dorvalio.readnovel.formatter;

import com.dorvalio.readnovel.beans.Chapterinfo;

import java.io.File;

/**
 * 本地书籍解析器：把书籍文件解析成目录（各章内容），并取出一章供阅读页显示
 */
public abstract class AbstractFormatter {
	/** 书籍id，解析出的目录按它保存 */
	protected String articleid;
	/** 书籍文件 */
	protected File bookfile;

	public String getArticleid() {
		return articleid;
	}

	public void setArticleid(String articleid) {
		this.articleid = articleid;
	}

	public File getBookfile() {
		return bookfile;
	}

	public void setBookfile(File bookfile) {
		this.bookfile = bookfile;
	}

	/** 解析整本书，目录以 Util.write(articleid, 目录) 保存；状态 0 成功，-1 失败 */
	public abstract FormatterResult formatFile();

	/** 取出一章的内容：字节数放在 len，UTF-8 字节放在 curChapterBytes */
	public abstract Chapterinfo openbook(File bookfile, int curChapterId, int jumpLength,
			int emoji, Chapterinfo chapter) throws Exception;
}
