/*
 * Plain holder for an account or guest account as returned by the server; it does no encoding, so
 * the form of password depends on whoever set it.
 */
package com.dorvalio.readnovel.beans;

/**
 * 用户（账号或游客账号）。
 */
public class User {
	/** 服务器返回的结果码，"1"为成功。 */
	private String code;
	private String uid;
	private String token;
	private String username;
	/** 服务器下发的密码（Base64）或用户输入的密码。 */
	private String password;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
