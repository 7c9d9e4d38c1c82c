/*
 * One book review as three strings; AdapterForLinearLayout shows them unchanged.
 */
package com.dorvalio.readnovel.beans;

/**
 * 一条书评
 */
public class Shuping_maininfo {
	private String username;
	private String content;
	private String time;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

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
}
