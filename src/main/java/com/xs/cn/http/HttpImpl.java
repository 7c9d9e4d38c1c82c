package com.xs.cn.http;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.dorvalio.readnovel.beans.BFBook;
import com.dorvalio.readnovel.beans.Chapterinfo;
import com.dorvalio.readnovel.beans.NewBook;
import com.dorvalio.readnovel.beans.SearchResult;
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

	// ---- issue 8: 搜索、书籍详情 ----

	/** 搜索书籍（按书名或作者）：word 为已按GBK编码的关键字，每页10本；失败时为null。 */
	public static SearchResult seachList(Activity activity, String word, int page) {
		return searchResult("http://opendata.bookstore.example/web/store.php?a=search&word=" + word + "&page=" + page
				+ "&pagesize=10" + CommonUtils.getPublicArgs(activity));
	}

	/** 输入时联想的书籍：word 为已按GBK编码的关键字；失败时为null。 */
	public static SearchResult thinkSearchList(Activity activity, String word, int page) {
		return searchResult("http://opendata.bookstore.example/web/store.php?a=think_search&word=" + word + "&page="
				+ page + CommonUtils.getPublicArgs(activity));
	}

	private static SearchResult searchResult(String url) {
		JSONObject json = HttpComm.sendJSONToServer(url);
		if (json == null) {
			return null;
		}
		SearchResult result = new SearchResult();
		result.setCurpage(json.optInt("curpage"));
		result.setBkcount(json.optInt("bkcount"));
		result.setNoResult(json.optBoolean("noResult"));
		ArrayList<NewBook> books = new ArrayList<NewBook>();
		JSONArray array = json.optJSONArray("bookList");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			NewBook book = new NewBook();
			book.setArticleid(o.optString("articleid"));
			book.setTitle(o.optString("title"));
			book.setAuthor(o.optString("author"));
			book.setSortname(o.optString("sortname"));
			book.setIntro(o.optString("intro"));
			books.add(book);
		}
		result.setBookList(books);
		return result;
	}

	/** 书籍信息：{"code":"1",articleid,title,author,sortname,intro,imageUrl,finishflag}；失败时为null。 */
	public static JSONObject checkBFBook(Context context, String aid) {
		try {
			return HttpComm.sendJSONToServer("http://opendata.bookstore.example/web/store.php?a=book_info&articleid="
					+ URLEncoder.encode(aid, "UTF-8") + CommonUtils.getPublicArgs(context));
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}

	/** checkBFBook 的结果转为书架上的书（在线书籍）；没有这本书时为null。 */
	public static BFBook parseJson(JSONObject json) {
		if (json == null || !"1".equals(json.optString("code"))) {
			return null;
		}
		BFBook book = new BFBook();
		book.setArticleid(json.optString("articleid"));
		book.setTitle(json.optString("title"));
		book.setAuthor(json.optString("author"));
		book.setImageUrl(json.optString("imageUrl"));
		book.setFinishFlag(json.optString("finishflag"));
		book.setIsonline(1);
		return book;
	}
}
