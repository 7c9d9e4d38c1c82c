package com.xs.cn.http;

import java.net.URLEncoder;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import android.content.Context;
import android.util.DisplayMetrics;

import com.dorvalio.readnovel.beans.BFBook;
import com.dorvalio.readnovel.beans.Chapterinfo;
import com.dorvalio.readnovel.beans.Shubenmulu;
import com.dorvalio.readnovel.common.PhoneInfo;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.readnovel.base.http.HttpHelper;
import com.readnovel.base.util.LogUtils;
import com.xs.webad.R;

/**
 * 小说后台的接口，每个方法一个请求。
 */
public class HttpImpl {

	// ---- issue 3: 用户 ----

	/**
	 * 发送本机的硬件信息，服务器为这台设备返回一个游客账号（同一设备总是同一个）：
	 * 用户JSON（code、uid、token、username、password）；失败时为null。
	 */
	public static JSONObject sendHardInfo(Context context) {
		try {
			PhoneInfo info = new PhoneInfo(context);
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			String url = "http://opendata.example/web/user.php?a=hard_info"
					+ "&imei=" + URLEncoder.encode(info.getImei(), "UTF-8")
					+ "&ct=android"
					+ "&pt=" + context.getString(R.string.apptype)
					+ "&v=" + info.getCurrentVersion()
					+ "&srcid=" + context.getString(R.string.channel)
					+ "&screen=" + dm.widthPixels + "x" + dm.heightPixels
					+ CommonUtils.getPublicArgs(context);
			return HttpComm.sendJSONToServer(url);
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}

	// ---- issue 6: 书的目录与更新 ----

	/** 书的全部目录（每章的 id、title、is_vip、update_time） */
	public static final String URL_CATALOG = "http://opendata.bookstore.example/web/store.php?a=chapter_list&articleid=%s";
	/** 书的最后更新时间 */
	public static final String URL_UPDATE_INFO = "http://opendata.bookstore.example/web/store.php?a=update_info&articleid=%s";

	/** 从服务器取书的全部目录；请求失败或服务器说没有这本书时为 null。 */
	public static Shubenmulu ShubenmuluAll(Context context, String aid) {
		try {
			String json = HttpHelper.get(String.format(URL_CATALOG, aid) + CommonUtils.getPublicArgs(context), null);
			if (json == null) {
				return null;
			}
			JSONObject obj = new JSONObject(json);
			if (!"1".equals(obj.optString("code"))) {
				return null;
			}
			JSONArray list = obj.getJSONArray("list");
			Shubenmulu mulu = new Shubenmulu();
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.getJSONObject(i);
				Chapterinfo info = new Chapterinfo();
				info.setId(item.getString("id"));
				info.setTitle(item.optString("title"));
				info.setIs_vip(item.optInt("is_vip"));
				info.setUpdate_time(item.optString("update_time"));
				mulu.getMulist().add(info);
			}
			return mulu;
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}

	/** 书的最后更新时间：{"root":[{"articleid":..,"lastupdate":..}]}；失败时为 null。 */
	public static JSONObject updateInfo(Context context, String aid) {
		try {
			return HttpComm.sendJSONToServer(String.format(URL_UPDATE_INFO, aid) + CommonUtils.getPublicArgs(context));
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}

	/** 服务器上的书架（收藏）：加上 addIds、去掉 delIds（逗号分隔的书号） */
	public static final String URL_SYN_MYFAVOR = "http://opendata.example/web/user.php?a=syn_myfavor&uid=%s&token=%s&addids=%s&delids=%s";

	/** 同步服务器上的书架：{"code":..,"add":"1|0","del":"1|0"}；失败时为 null。 */
	public static JSONObject synMyfavor(Context context, String uid, String token, String addIds, String delIds) {
		try {
			String url = String.format(URL_SYN_MYFAVOR, URLEncoder.encode(uid, "UTF-8"),
					URLEncoder.encode(token == null ? "" : token, "UTF-8"),
					URLEncoder.encode(addIds == null ? "" : addIds, "UTF-8"),
					URLEncoder.encode(delIds == null ? "" : delIds, "UTF-8"));
			return HttpComm.sendJSONToServer(url + CommonUtils.getPublicArgs(context));
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}

	// ---- issue 5: 书架 ----

	/** 用户在服务器上的书架 */
	public static final String URL_MY_FAVOR = "http://opendata.example/web/user.php?a=my_favor&uid=%s&token=%s";

	/** 服务器上该用户书架上的书；请求失败或用户不对时为 null。 */
	public static Vector<BFBook> syncBFBook(Context context, String uid, String token) {
		try {
			String url = String.format(URL_MY_FAVOR, URLEncoder.encode(uid, "UTF-8"),
					URLEncoder.encode(token == null ? "" : token, "UTF-8"));
			JSONObject obj = HttpComm.sendJSONToServer(url + CommonUtils.getPublicArgs(context));
			if (obj == null || !"1".equals(obj.optString("code"))) {
				return null;
			}
			Vector<BFBook> books = new Vector<BFBook>();
			JSONArray list = obj.getJSONArray("list");
			for (int i = 0; i < list.length(); i++) {
				BFBook book = toBFBook(list.getJSONObject(i));
				book.setIsonline(1);
				books.add(book);
			}
			return books;
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}

	private static BFBook toBFBook(JSONObject o) {
		BFBook book = new BFBook();
		book.setArticleid(o.optString("articleid"));
		book.setTitle(o.optString("title"));
		book.setAuthor(o.optString("author"));
		book.setImageUrl(o.optString("imageUrl"));
		book.setFinishFlag(o.optString("finishflag"));
		book.setLastupdate(o.optLong("lastupdate"));
		return book;
	}
}
