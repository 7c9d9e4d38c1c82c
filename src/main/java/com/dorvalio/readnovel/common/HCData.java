package com.dorvalio.readnovel.common;

import com.dorvalio.readnovel.beans.RDBook;
import com.xs.cn.http.DownFile;

import java.util.Hashtable;
import java.util.Map;

/**
 * 内存中的共用数据
 */
public class HCData {
	/** 已取到的章节，以章节 id 为键 */
	public static Hashtable<String, RDBook> bookMap = new Hashtable<String, RDBook>();
	/** 下载中的书，以书 id 为键 */
	public static Hashtable<String, DownFile> downingBook = new Hashtable<String, DownFile>();
	/** 下载完的书：书 id 到文件位置 */
	public static Map<String, String> downOK = new Hashtable<String, String>();
}
