/*
 * One entry of a book's table of contents, kept in the Shubenmulu list. preid and nextid hold
 * neighbouring chapter ids as text. The bean is serializable except for its byte buffer.
 */
package com.dorvalio.readnovel.beans;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * 目录中的一章
 */
public class Chapterinfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Chapter id as text; preid and nextid hold ids of the same kind.
	 */
	private String id;
	private String title;
	private String preid;
	private String nextid;
	private int is_vip;
	private int nextvip;
	private String update_time;
	/** 本地书籍的章节内容 */
	private String content;
	private int len;
	/**
	 * ByteBuffer is not Serializable, so without transient, serializing a chapter holding bytes
	 * would throw NotSerializableException; after deserialization this field is null and has to be
	 * set again.
	 */
	private transient ByteBuffer curChapterBytes;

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

	public String getPreid() {
		return preid;
	}

	public void setPreid(String preid) {
		this.preid = preid;
	}

	public String getNextid() {
		return nextid;
	}

	public void setNextid(String nextid) {
		this.nextid = nextid;
	}

	public int getIs_vip() {
		return is_vip;
	}

	public void setIs_vip(int is_vip) {
		this.is_vip = is_vip;
	}

	public int getNextvip() {
		return nextvip;
	}

	public void setNextvip(int nextvip) {
		this.nextvip = nextvip;
	}

	public String getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(String update_time) {
		this.update_time = update_time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getLen() {
		return len;
	}

	public void setLen(int len) {
		this.len = len;
	}

	public ByteBuffer getCurChapterBytes() {
		return curChapterBytes;
	}

	public void setCurChapterBytes(ByteBuffer curChapterBytes) {
		this.curChapterBytes = curChapterBytes;
	}
}
