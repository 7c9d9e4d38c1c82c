package com.readnovel.base.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * 文件读写。
 */
public class FileUtils {

	/** 把文本（UTF-8）写入文件，append为true时追加；父目录不存在时创建。 */
	public static boolean write(String path, boolean append, String text) {
		Writer w = null;
		try {
			File f = new File(path);
			if (f.getParentFile() != null && !f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}
			w = new OutputStreamWriter(new FileOutputStream(f, append), "UTF-8");
			w.write(text);
			return true;
		} catch (IOException e) {
			LogUtils.error(e.getMessage(), e);
			return false;
		} finally {
			if (w != null) {
				try {
					w.close();
				} catch (IOException e) {
					LogUtils.error(e.getMessage(), e);
				}
			}
		}
	}
}
