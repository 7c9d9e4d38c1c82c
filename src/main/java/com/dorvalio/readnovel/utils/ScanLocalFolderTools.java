/*
 * Derives a file's type from its extension and a book's title from its file name.
 */
package com.dorvalio.readnovel.utils;

/**
 * 本地书籍文件：文件类型与书名
 */
public class ScanLocalFolderTools {
	public static final String TYPE_TXT = "txt";
	public static final String TYPE_UMD = "umd";

	/** 按扩展名取文件类型（小写，如 txt、umd），没有扩展名时为空串 */
	public static String getFileType(String path) {
		if (path == null) {
			return "";
		}
		// Only the part after the last '/' is checked, so a dot in a folder name is ignored:
		// "/books/a.b/novel" gives "".
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return "";
		}
		return name.substring(dot + 1).toLowerCase();
	}

	/** 书名：文件名去掉该类型的扩展名 */
	public static String getTitle(String type, String fileName) {
		if (fileName == null) {
			return "";
		}
		if (type != null && type.length() > 0
				&& fileName.toLowerCase().endsWith("." + type)) {
			// The match ignores case: type "txt" with "Novel.TXT" gives "Novel".
			return fileName.substring(0, fileName.length() - type.length() - 1);
		}
		return fileName;
	}
}
