/*
 * Pushes shelf additions and removals, each given as a comma-separated id string, to one user's
 * server favourites, running on the calling thread. The reply is parsed into SynMyfavorResultBean
 * only to decide whether to log a failure; nothing is returned or retried.
 */
package com.dorvalio.readnovel.threads;

import android.content.Context;

import com.dorvalio.readnovel.beans.SynMyfavorResultBean;
import com.readnovel.base.util.JsonUtils;
import com.readnovel.base.util.LogUtils;
import com.xs.cn.http.HttpImpl;

import org.json.JSONObject;

/**
 * 把书架上加入（addIds）和删掉（delIds）的书同步到服务器上的收藏，id 以逗号分隔
 */
public class SynUpBook implements Runnable {
	private final Context context;
	private final String uid;
	private final String token;
	private final String addIds;
	private final String delIds;

	public SynUpBook(Context context, String uid, String token, String addIds, String delIds) {
		this.context = context;
		this.uid = uid;
		this.token = token;
		this.addIds = addIds;
		this.delIds = delIds;
	}

	@Override
	public void run() {
		try {
			JSONObject json = HttpImpl.synMyfavor(context, uid, token, addIds, delIds);
			SynMyfavorResultBean result = json == null ? null : JsonUtils.fromJson(
					json.toString(), SynMyfavorResultBean.class);
			// A failure is logged when there is no reply or when neither add nor del is "1", so
			// one side succeeding is enough to log nothing.
			if (result == null || !"1".equals(result.getAdd()) && !"1".equals(result.getDel())) {
				LogUtils.info("书架同步到服务器失败 add=" + addIds + " del=" + delIds);
			}
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
		}
	}
}
