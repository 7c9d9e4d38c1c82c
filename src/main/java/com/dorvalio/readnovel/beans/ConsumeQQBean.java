/*
 * Plain holder for a user id, user name and chosen amount; nothing is checked here, and the int
 * amount allows only whole amounts.
 */
package com.dorvalio.readnovel.beans;

/**
 * Q币卡充值：用户与选定的面额（元），选面额后存进LocalStore，填卡页读出。
 */
public class ConsumeQQBean {
	private int uId;
	private String userName;
	private int payMoney;

	public int getuId() {
		return uId;
	}

	public void setuId(int uId) {
		this.uId = uId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getPayMoney() {
		return payMoney;
	}

	public void setPayMoney(int payMoney) {
		this.payMoney = payMoney;
	}
}
