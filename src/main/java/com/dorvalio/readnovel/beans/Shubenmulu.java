/*
 * Table of contents as an ordered list of Chapterinfo, serializable along with its chapters.
 */
package com.dorvalio.readnovel.beans;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 书本目录
 */
public class Shubenmulu implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty, so it is never null unless setMulist gets null; the getter returns this list
	 * itself, not a copy.
	 */
	private ArrayList<Chapterinfo> mulist = new ArrayList<Chapterinfo>();

	public ArrayList<Chapterinfo> getMulist() {
		return mulist;
	}

	public void setMulist(ArrayList<Chapterinfo> mulist) {
		this.mulist = mulist;
	}
}
