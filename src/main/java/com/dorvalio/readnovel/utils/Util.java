/*
 * Static helpers built around the per-book cache folder, which holds a serialized catalog at
 * aid/mulu and XOR-encoded chapter files named by CommonUtils.getBookFile. read(aid) loads the
 * catalog. read(aid, textId) finds the chapter in it to get its update time and file name, then
 * splits the decoded text into title and body. write replaces the catalog through a temporary
 * file. The remaining helpers give the version code, an MD5 of a string, an image-cache check and
 * comma joining.
 */
package com.dorvalio.readnovel.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;

import com.dorvalio.readnovel.beans.Chapterinfo;
import com.dorvalio.readnovel.beans.RDBook;
import com.dorvalio.readnovel.beans.Shubenmulu;
import com.dorvalio.readnovel.common.Constants;
import com.readnovel.base.common.CommonApp;
import com.readnovel.base.util.EncodeUtils;
import com.readnovel.base.util.FileUtils;
import com.readnovel.base.util.LogUtils;

/**
 * 工具方法。
 */
public class Util {

	// ---- 版本与摘要 ----

	/** 应用的versionCode（字符串）。 */
	public static String getVersionCode() {
		// Uses the application instance as the context, so no Activity is needed; the result is
		// "0" when the version can't be read.
		return String.valueOf(CommonUtils.getAppVersionCode(CommonApp.getInstance()));
	}

	/** UTF-8字符串的MD5，32位小写十六进制。 */
	public static String md5(String s) {
		return EncodeUtils.md5(s);
	}

	// ---- 书的目录与章节缓存 ----

	/** 书的目录文件：书籍缓存目录下的 书号/mulu（序列化的 Shubenmulu）。 */
	private static File catalogFile(String aid) {
		return CommonUtils.bookFile(aid + File.separator + "mulu");
	}

	/** 读已存的目录；没有存过或读不出时为 null。 */
	public static Shubenmulu read(String aid) {
		if (aid == null) {
			return null;
		}
		File file = catalogFile(aid);
		if (!file.exists()) {
			return null;
		}
		try {
			// The inner finally closes the stream even if readObject throws; a corrupt or
			// incompatible file is logged and read as null.
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return (Shubenmulu) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}

	/** 存目录，替换旧的（先写临时文件再换名，读的一方不会读到半个文件）；mulu 为 null 时不动。 */
	public static void write(String aid, Shubenmulu mulu) {
		if (aid == null || mulu == null) {
			return;
		}
		File file = catalogFile(aid);
		// Writing to a sibling .tmp file and then renaming keeps the old catalog in place if the
		// write fails partway.
		File tmp = new File(file.getPath() + ".tmp");
		try {
			// Creates the aid folder the first time a book's catalog is saved.
			file.getParentFile().mkdirs();
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp));
			try {
				out.writeObject(mulu);
			} finally {
				out.close();
			}
			// If the rename fails, the catalog is not replaced and the .tmp file stays; only a log
			// line records it.
			if (!tmp.renameTo(file)) {
				LogUtils.info("目录保存失败: " + file);
			}
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
		}
	}

	/**
	 * 读已缓存的一章：GetTextRunnable 写下的章节文件（标题、回车换行、正文，UTF-8 后异或编码），
	 * 文件名按目录里这一章的更新时间。目录里没有这一章或文件不在时为 null。
	 */
	public static RDBook read(String aid, String textId) {
		Shubenmulu mulu = read(aid);
		if (mulu == null || mulu.getMulist() == null || textId == null) {
			return null;
		}
		for (Chapterinfo info : mulu.getMulist()) {
			if (!textId.equals(info.getId())) {
				continue;
			}
			String content = readChapterFile(CommonUtils.getBookFile(aid, textId, info.getUpdate_time()));
			if (content == null) {
				return null;
			}
			// The first CRLF separates title from text, e.g. "Chapter 1\r\nBody" gives title
			// "Chapter 1" and text "Body". Without one, the catalog title is used and the whole
			// content becomes the text.
			int i = content.indexOf("\r\n");
			RDBook rd = new RDBook();
			rd.setArticleId(aid);
			rd.setTextId(textId);
			rd.setTextTitle(i >= 0 ? content.substring(0, i) : info.getTitle());
			rd.setText(i >= 0 ? content.substring(i + 2) : content);
			rd.setIsVip(info.getIs_vip());
			// Code "1" marks a usable record, which ReadUtils.existInCache checks for.
			rd.setCode("1");
			return rd;
		}
		return null;
	}

	/** 书籍缓存目录下一个章节文件的全文（UTF-8 后异或编码）；文件不在、是空的或读不出时为 null。 */
	public static String readChapterFile(String name) {
		if (name == null) {
			return null;
		}
		File file = CommonUtils.bookFile(name);
		if (!file.exists() || file.length() == 0) {
			return null;
		}
		try {
			// encodeXor is applied to the raw bytes before they are decoded as UTF-8; the whole
			// file is read into memory.
			return new String(EncodeUtils.encodeXor(FileUtils.readBytes(new FileInputStream(file))), "UTF-8");
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}

	// ---- 书架 ----

	/** 这个地址的图片是否已在图片缓存目录里（EasyImageLoader 以地址的 MD5 为文件名）。 */
	public static boolean isFileExistInSdcard(String url) {
		if (url == null || url.length() == 0) {
			return false;
		}
		// The file name is the md5 of the url, so the check matches only files saved under that
		// same name.
		return new File(Constants.READNOVEL_IMGCACHE, md5(url)).exists();
	}

	/** 以逗号连起来的 id。 */
	public static String setToString(HashSet<String> ids) {
		// An empty set gives an empty string; the order follows HashSet iteration and is not
		// stable.
		StringBuilder sb = new StringBuilder();
		for (String id : ids) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(id);
		}
		return sb.toString();
	}
}
