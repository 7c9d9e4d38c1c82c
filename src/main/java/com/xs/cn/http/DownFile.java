/*
 * Downloads one URL into a ".tmp" file beside the target and renames it into place only after the
 * whole body is written, so the target never holds a partial download. Another thread can poll the
 * volatile isOK: 0 while running, 1 on success and -1 on any failure.
 */
package com.xs.cn.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import com.readnovel.base.util.LogUtils;

/**
 * 一本书的文件下载：run()把url下载到filelocation，isOK在下载中为0，成功为1，失败为-1。
 */
public class DownFile implements Runnable {
	public volatile int isOK = 0;
	public String filelocation;
	public String title;
	private final String url;

	public DownFile(String url, String filelocation, String title) {
		this.url = url;
		this.filelocation = filelocation;
		this.title = title;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		File tmp = new File(filelocation + ".tmp");
		try {
			if (tmp.getParentFile() != null) {
				// Creates any missing folders on the target path before writing.
				tmp.getParentFile().mkdirs();
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Any status other than 200, including a redirect, counts as a failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				isOK = -1;
				return;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			File dest = new File(filelocation);
			// Removing an existing file first lets the rename succeed where renameTo would not
			// replace it.
			dest.delete();
			isOK = tmp.renameTo(dest) ? 1 : -1;
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			// A partly written temporary file is removed, so no unfinished download is left
			// behind.
			tmp.delete();
			isOK = -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
