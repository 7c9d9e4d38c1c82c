/*
 * Uploads one day's action log, the file named by the date string plus ".txt" in the offline log
 * directory. The file is deleted only when the server answers code "1". An empty file is deleted
 * without any request. A missing file, a failed read, a null reply or any other code leaves the
 * file in place for a later run.
 */
package com.dorvalio.readnovel.threads;

import android.content.Context;

import com.dorvalio.readnovel.common.Constants;
import com.readnovel.base.util.FileUtils;
import com.readnovel.base.util.LogUtils;
import com.xs.cn.http.HttpImpl;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;

/**
 * 发送某一天的用户行为日志（离线日志目录下的 yyyyMMdd.txt），服务器收下后删除该文件；
 * 发送失败时文件留着，下次再发。
 */
public class SendUserActionRecordRunnable implements Runnable {
	private final Context context;
	private final String date;

	public SendUserActionRecordRunnable(Context context, String date) {
		this.context = context;
		this.date = date;
	}

	@Override
	public void run() {
		File file = new File(Constants.READNOVEL_OFFLINE_LOG, date + ".txt");
		if (!file.exists()) {
			return;
		}
		try {
			// The whole file is read into memory and decoded as UTF-8 before sending.
			String records = new String(FileUtils.readBytes(new FileInputStream(file)), "UTF-8");
			if (records.length() == 0) {
				// 空文件不用发
				file.delete();
				return;
			}
			JSONObject ret = HttpImpl.sendUserActionRecord(context, date, records);
			if (ret != null && "1".equals(ret.optString("code"))) {
				file.delete();
			}
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
		}
	}
}
