/*
 * User center data held entirely as strings, exactly as the server sends them. Counts and flags
 * are not parsed here, so callers compare or convert the text themselves, and any field missing
 * from the response stays null.
 */
package com.dorvalio.readnovel.beans;

/**
 * 用户中心信息（服务器 userinfo 的各项，均为文本）
 */
public class UserCenterNewbean {

	private String user_logo_path;
	private String nickname;
	/** "1" 男，"0" 女，其他为未设置 */
	private String sex;
	private String mobile;
	private String email;
	/** "1" 已绑定手机，"0" 未绑定 */
	private String is_bind;
	/**
	 * Count kept as text; Integer.parseInt on it throws if the value is null or not a number.
	 */
	private String message_count;
	/**
	 * Count kept as text as well; convert it before any arithmetic.
	 */
	private String yuedubi_count;
	private String qiandao;
	private String show_assignment;
	private String is_baoyue;
	private String is_author;

	public String getUser_logo_path() {
		return user_logo_path;
	}

	public void setUser_logo_path(String user_logo_path) {
		this.user_logo_path = user_logo_path;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/**
	 * Comparing with the literal, as in "1".equals(sex), sends null to the unset case instead of
	 * throwing.
	 */
	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Compare with the literal first so a null value reads as not bound.
	 */
	public String getIs_bind() {
		return is_bind;
	}

	public void setIs_bind(String is_bind) {
		this.is_bind = is_bind;
	}

	public String getMessage_count() {
		return message_count;
	}

	public void setMessage_count(String message_count) {
		this.message_count = message_count;
	}

	public String getYuedubi_count() {
		return yuedubi_count;
	}

	public void setYuedubi_count(String yuedubi_count) {
		this.yuedubi_count = yuedubi_count;
	}

	public String getQiandao() {
		return qiandao;
	}

	public void setQiandao(String qiandao) {
		this.qiandao = qiandao;
	}

	public String getShow_assignment() {
		return show_assignment;
	}

	public void setShow_assignment(String show_assignment) {
		this.show_assignment = show_assignment;
	}

	public String getIs_baoyue() {
		return is_baoyue;
	}

	public void setIs_baoyue(String is_baoyue) {
		this.is_baoyue = is_baoyue;
	}

	public String getIs_author() {
		return is_author;
	}

	public void setIs_author(String is_author) {
		this.is_author = is_author;
	}
}
