/*
 * Checks whether a chapter is already cached so the reading screen can skip loading it.
 */
package com.dorvalio.readnovel.utils;

import com.dorvalio.readnovel.beans.Chapterinfo;
import com.dorvalio.readnovel.beans.RDBook;
import com.dorvalio.readnovel.common.HCData;
import com.xs.cn.activitys.Readbook;

import java.io.File;
import java.util.HashMap;

/**
 * 阅读页的工具方法
 */
public class ReadUtils {

	/**
	 * 章节已缓存（内存里有记录且章节文件在）时，把它交给阅读页（setRd、setFileName）并返回 true，
	 * 阅读页随后直接显示；否则返回 false，由阅读页去加载。
	 */
	public static boolean existInCache(Readbook act, String aid, String textId,
			HashMap<String, Chapterinfo> textMark) {
		if (act == null || aid == null || textId == null) {
			return false;
		}
		RDBook rd;
		// bookMap is read under its own lock; on a miss, the chapter is rebuilt from the saved
		// catalog and its chapter file.
		synchronized (HCData.bookMap) {
			rd = HCData.bookMap.get(textId);
		}
		if (rd == null) {
			rd = Util.read(aid, textId);
		}
		// Only a record with code "1" counts as cached; Util.read sets that code on the records it
		// builds.
		if (rd == null || !"1".equals(rd.getCode())) {
			return false;
		}
		// With no textMark entry, the name uses an empty time, e.g. "100/5_.txt", so a file saved
		// under a real update time is not found and false is returned.
		String updateTime = "";
		if (textMark != null && textMark.get(textId) != null) {
			updateTime = textMark.get(textId).getUpdate_time();
		}
		String fileName = CommonUtils.getBookFile(aid, textId, updateTime);
		File file = CommonUtils.bookFile(fileName);
		if (!file.exists() || file.length() == 0) {
			return false;
		}
		act.setRd(rd);
		act.setFileName(fileName);
		return true;
	}
}
