/*
 * Holds one page of search results: the current page number, a total count in bkcount, the list of
 * NewBook entries and a noResult flag. bookList is stored and returned as the same reference, so
 * callers share that list.
 */
package com.dorvalio.readnovel.beans;

import java.util.ArrayList;

public class SearchResult {
	private int curpage;
	private int bkcount;
	private ArrayList<NewBook> bookList;
	private boolean noResult;
	public int getBkcount() {
		return bkcount;
	}
	public ArrayList<NewBook> getBookList() {
		return bookList;
	}
	public int getCurpage() {
		return curpage;
	}
	public boolean isNoResult() {
		return noResult;
	}
	public void setBkcount(int bkcount) {
		this.bkcount = bkcount;
	}
	public void setBookList(ArrayList<NewBook> bookList) {
		this.bookList = bookList;
	}
	public void setCurpage(int curpage) {
		this.curpage = curpage;
	}
	public void setNoResult(boolean noResult) {
		this.noResult = noResult;
	}
	
	
}
