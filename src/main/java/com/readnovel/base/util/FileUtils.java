/*
 * Two file helpers: write puts UTF-8 text into a file, creates missing parent directories and
 * reports failure as false; readBytes drains a stream into a byte array.
 */
package com.readnovel.base.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
				// The result of mkdirs is ignored; if it fails, the FileOutputStream below throws
				// and write returns false.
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

	/** 读完输入流的全部字节，读完（或出错）后关闭它。 */
	public static byte[] readBytes(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			// The stream is closed here even when reading throws, so callers must not reuse it.
			in.close();
		}
	}
}
