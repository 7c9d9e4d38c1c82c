/*
 * Fetches one chapter from the store server and maps the answer onto an RDBook. readChapterContent
 * checks the network first. It then builds the URL from textid, the VIP flag, uid and token plus
 * the shared public arguments, and lets HttpComm perform the request and the JSON parsing.
 */
package com.xs.cn.http;

import android.app.Activity;

import com.dorvalio.readnovel.beans.RDBook;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.readnovel.base.common.NetType;
import com.readnovel.base.util.LogUtils;
import com.readnovel.base.util.NetUtils;
import com.readnovel.base.util.StringUtils;

import org.json.JSONObject;

/**
 * 从书城服务器读一章的内容
 */
public class ChapterContentLoader {
	/** 章节内容：textid、是否VIP、用户id、token */
	public static final String URL_CHAPTER = "http://opendata.bookstore.example/web/store.php?a=chapter_content&textid=%s&isvip=%s&uid=%s&token=%s";

	/**
	 * 服务器的回答变成 RDBook：code "1" 带标题和正文，"2" 是未订阅的VIP章节（没有正文），其他为错误；
	 * 回答里有书号和章节号，缓存文件按它们命名。请求失败（断网、服务器出错）时为 null。
	 */
	public static RDBook readChapterContent(Activity act, String textId, boolean vip, String uid,
			String token) {
		// Offline returns null at once, the same as a failed request, so callers cannot tell the
		// two apart.
		if (NetType.TYPE_NONE.equals(NetUtils.checkNet())) {
			return null;
		}
		try {
			String url = String.format(URL_CHAPTER, textId, vip ? "1" : "0", uid, token)
					+ CommonUtils.getPublicArgs(act);
			JSONObject obj = HttpComm.sendJSONToServer(url);
			// An answer without a code is treated like a failed request.
			if (obj == null || obj.isNull("code")) {
				return null;
			}
			RDBook rd = new RDBook();
			rd.setCode(obj.getString("code"));
			rd.setArticleId(obj.optString("articleid", null));
			// If the answer omits textid, the requested id is kept.
			rd.setTextId(obj.optString("textid", textId));
			rd.setTextTitle(obj.optString("title", null));
			rd.setText(obj.optString("text", null));
			rd.setFinishflag(obj.optString("finishflag", null));
			// Only a non-blank ordermsg is copied onto the book.
			if (StringUtils.isNotBlank(obj.optString("ordermsg", null))) {
				rd.setOrderMsg(obj.getString("ordermsg"));
			}
			// The VIP flag comes from the caller, not from the answer; vip true gives 1 here and
			// isvip=1 in the URL.
			rd.setIsVip(vip ? 1 : 0);
			return rd;
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}
}
