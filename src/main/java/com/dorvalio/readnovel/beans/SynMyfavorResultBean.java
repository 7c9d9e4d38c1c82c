/*
 * Sync result with separate status strings for the added and the deleted favourites; each is null
 * until set.
 */
package com.dorvalio.readnovel.beans;

/**
 * 收藏同步结果："1" 为成功
 */
public class SynMyfavorResultBean {
	private String add;
	private String del;

	public String getAdd() {
		return add;
	}

	public void setAdd(String add) {
		this.add = add;
	}

	public String getDel() {
		return del;
	}

	public void setDel(String del) {
		this.del = del;
	}
}
