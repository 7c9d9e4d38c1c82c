/*
 * Result holder with code and message as strings; both stay null until set, so compare the literal
 * first.
 */
package com.dorvalio.readnovel.beans;

/**
 * 投月票结果：code "1" 成功，"2" 失败（原因在msg中）
 */
public class MonthTicketBean {
	private String code;
	private String msg;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}
}
