/*
 * One static method per backend request. Each builds a URL from a format constant, URL-encodes
 * user-supplied values and appends CommonUtils.getPublicArgs. It then hands the URL to HttpComm
 * for a GET, or to postForm for uploads. Every method catches its own exceptions, logs them and
 * returns null, so null stands for a network, encoding or parse failure and callers never see an
 * exception. Some methods map the JSON into beans (catalog, bookshelf, search results); others
 * return the raw JSONObject for the caller to read code and fields.
 */
package com.xs.cn.http;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.dorvalio.readnovel.beans.BFBook;
import com.dorvalio.readnovel.beans.AliPayBean;
import com.dorvalio.readnovel.beans.Chapterinfo;
import com.dorvalio.readnovel.beans.NewBook;
import com.dorvalio.readnovel.beans.SearchResult;
import com.dorvalio.readnovel.beans.Shubenmulu;
import com.dorvalio.readnovel.common.PhoneInfo;
import com.dorvalio.readnovel.task.AlipayWalletPayTask;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.readnovel.base.http.HttpHelper;
import com.readnovel.base.util.FileUtils;
import com.readnovel.base.util.LogUtils;
import com.readnovel.base.util.PhoneUtils;
import com.xs.webad.R;
import com.dorvalio.readnovel.beans.NotificationBean;

/**
 * 小说后台的接口，每个方法一个请求。
 */
public class HttpImpl {

	// ---- 用户 ----

	/**
	 * 发送本机的硬件信息，服务器为这台设备返回一个游客账号（同一设备总是同一个）：
	 * 用户JSON（code、uid、token、username、password）；失败时为null。
	 */
	public static JSONObject sendHardInfo(Context context) {
		try {
			PhoneInfo info = new PhoneInfo(context);
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// Only the IMEI is URL-encoded; apptype, version and channel come from the app itself
			// and are appended as they are. The screen is given as width x height in pixels, such
			// as "1080x1920".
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

	// ---- 书的目录与更新 ----

	/** 书的全部目录（每章的 id、title、is_vip、update_time） */
	public static final String URL_CATALOG = "http://opendata.bookstore.example/web/store.php?a=chapter_list&articleid=%s";
	/** 书的最后更新时间 */
	public static final String URL_UPDATE_INFO = "http://opendata.bookstore.example/web/store.php?a=update_info&articleid=%s";

	/** 从服务器取书的全部目录；请求失败或服务器说没有这本书时为 null。 */
	public static Shubenmulu ShubenmuluAll(Context context, String aid) {
		try {
			JSONObject obj = HttpComm.sendJSONToServer(String.format(URL_CATALOG, aid) + CommonUtils.getPublicArgs(context));
			// Any code other than "1" means the book is unknown, and it yields the same null as a
			// failed request.
			if (obj == null || !"1".equals(obj.optString("code"))) {
				return null;
			}
			// getJSONArray throws when "list" is missing, which ends in the catch and returns null
			// rather than an empty catalog.
			JSONArray list = obj.getJSONArray("list");
			Shubenmulu mulu = new Shubenmulu();
			for (int i = 0; i < list.length(); i++) {
				JSONObject item = list.getJSONObject(i);
				Chapterinfo info = new Chapterinfo();
				// id is required: a single item without it makes the whole catalog null, while a
				// missing title or is_vip becomes "" or 0.
				info.setId(item.getString("id"));
				info.setTitle(item.optString("title"));
				info.setIs_vip(item.optInt("is_vip"));
				info.setUpdate_time(item.optString("update_time"));
				// Chapters are appended in the order the server sends them.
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
			// A null token or id list becomes an empty string. uid must be non-null, because
			// URLEncoder.encode throws on null and that ends in the catch as null.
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

	// ---- 书架 ----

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
				// Every book from the server's bookshelf is marked as online.
				book.setIsonline(1);
				books.add(book);
			}
			return books;
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Missing fields become "" through the opt getters, and a missing lastupdate becomes 0.
	 */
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

	// ---- 账号（一键注册、登录、个人资料、头像、注册记录） ----

	/** 一键注册，带本机imei与本机时间（秒）：用户JSON，code 1成功（password为Base64）、2失败、3注册过于频繁、4本机时间不对 */
	public static final String URL_ONE_KEY_REG = "http://opendata.example/web/user.php?a=one_key_reg&imei=%s&time=%s";
	/** 用户名（或绑定的手机号）与密码md5登录：用户JSON，code 1成功、2用户名或密码错误 */
	public static final String URL_LOGIN = "http://opendata.example/web/user.php?a=login&username=%s&passwdhash=%s";
	/** 用户中心信息：{"code":"1","userinfo":{...}}，code 2为用户不对 */
	public static final String URL_USER_INFO = "http://opendata.example/web/user.php?a=user_info&userid=%s&token=%s";
	/** 修改资料，空的项不改：code 1成功、2失败 */
	public static final String URL_UPDATE_USERINFO = "http://opendata.example/web/user.php?a=update_userinfo&userid=%s&token=%s&email=%s&passwdhash=%s&nickname=%s&sex=%s";
	/** 上传头像（POST，logo为图片的Base64）：code 1成功、2失败 */
	public static final String URL_UPLOAD_LOGO = "http://opendata.example/web/user.php?a=upload_logo&userid=%s&token=%s";
	/** 记录一次注册（type 1）或登录（type 2） */
	public static final String URL_LOG_REG_INFO = "http://opendata.example/web/user.php?a=log_reg_info&userid=%s&token=%s&type=%s&imei=%s";

	/**
	 * The device clock is sent in whole seconds, so 5500 ms becomes "5"; the server answers code 4
	 * when it disagrees with this time.
	 */
	public static JSONObject oneKeyRegist(Context context) {
		return userRequest(context, URL_ONE_KEY_REG, PhoneUtils.getPhoneImei(context),
				String.valueOf(System.currentTimeMillis() / 1000));
	}

	/**
	 * passwdhash must already be hashed by the caller; this method only encodes it.
	 */
	public static JSONObject login(Context context, String username, String passwdhash) {
		return userRequest(context, URL_LOGIN, username, passwdhash);
	}

	public static JSONObject getUserInfo(Context context, String uid, String token) {
		return userRequest(context, URL_USER_INFO, uid, token);
	}

	public static JSONObject updateUserInfo(Context context, String uid, String token, String email,
			String passwdhash, String nickname, String sex) {
		// Empty arguments leave those fields unchanged on the server.
		return userRequest(context, URL_UPDATE_USERINFO, uid, token, email, passwdhash, nickname, sex);
	}

	public static JSONObject sendLogRegInfo(Context context, String uid, String token, int type) {
		return userRequest(context, URL_LOG_REG_INFO, uid, token, String.valueOf(type),
				PhoneUtils.getPhoneImei(context));
	}

	/** 上传头像图片；失败时为null。 */
	public static JSONObject uploadPhoto(Context context, String uid, String token, byte[] image) {
		try {
			String url = String.format(URL_UPLOAD_LOGO, URLEncoder.encode(uid, "UTF-8"),
					URLEncoder.encode(token == null ? "" : token, "UTF-8"))
					+ CommonUtils.getPublicArgs(context);
			// The image is encoded as Base64 without line breaks, then URL-encoded as the form
			// field logo. The read timeout is 30 seconds instead of the 15 used for logs.
			return postForm(url, "logo=" + URLEncoder.encode(Base64.encodeToString(image, Base64.NO_WRAP), "UTF-8"), 30000);
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}

	/** 以表单POST请求，读超时为 readTimeout 毫秒，返回JSON；失败时为null。 */
	private static JSONObject postForm(String url, String form, int readTimeout) {
		HttpURLConnection conn = null;
		try {
			byte[] body = form.getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(readTimeout);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Fixed-length streaming sends the body with a known Content-Length instead of
			// buffering or chunking it.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			// A status other than 200 returns null without reading the body; the finally block
			// still disconnects.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return new JSONObject(new String(FileUtils.readBytes(conn.getInputStream()), "UTF-8"));
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** 填入（UTF-8编码的）参数、加上公共参数后请求；失败时为null。 */
	private static JSONObject userRequest(Context context, String format, String... args) {
		try {
			// Each null argument becomes an empty string before encoding, so the URL never
			// contains "null". The arguments fill the %s slots in order, so their count must match
			// the format.
			Object[] encoded = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				encoded[i] = URLEncoder.encode(args[i] == null ? "" : args[i], "UTF-8");
			}
			return HttpComm.sendJSONToServer(String.format(format, encoded) + CommonUtils.getPublicArgs(context));
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}

	// ---- 搜索、书籍详情 ----

	/** 搜索书籍（按书名或作者）：word 为已按GBK编码的关键字，每页10本；失败时为null。 */
	public static SearchResult seachList(Activity activity, String word, int page) {
		// word is appended as given and is not encoded again here.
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
		// A missing bookList yields an empty list rather than null, because the null check sits in
		// the loop condition.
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
			// Returns the raw answer; parseJson turns it into a BFBook.
			return HttpComm.sendJSONToServer("http://opendata.bookstore.example/web/store.php?a=book_info&articleid="
					+ URLEncoder.encode(aid, "UTF-8") + CommonUtils.getPublicArgs(context));
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}

	/** checkBFBook 的结果转为书架上的书（在线书籍）；没有这本书时为null。 */
	public static BFBook parseJson(JSONObject json) {
		// Unlike toBFBook, this mapping reads no lastupdate, so that field keeps whatever a new
		// BFBook holds.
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

	// ---- 个人中心、余额、签到、公告 ----

	private static final String UC_USER_URL = "http://opendata.example/web/user.php";

	/** 账号请求的公共部分：uid、token、版本、渠道等。 */
	private static String ucArgs(Context context, String uid, String token) throws Exception {
		// A null uid or token becomes an empty string. The version here comes from
		// CommonUtils.getAppVersionCode rather than PhoneInfo.
		return "&uid=" + URLEncoder.encode(uid == null ? "" : uid, "UTF-8")
				+ "&token=" + URLEncoder.encode(token == null ? "" : token, "UTF-8")
				+ "&ct=android"
				+ "&pt=" + context.getString(R.string.apptype)
				+ "&v=" + CommonUtils.getAppVersionCode(context)
				+ "&srcid=" + context.getString(R.string.channel)
				+ CommonUtils.getPublicArgs(context);
	}

	private static JSONObject ucAction(Context context, String action, String uid, String token) {
		try {
			// action is inserted as it is, so it must be a plain name such as "user_sign".
			return HttpComm.sendJSONToServer(UC_USER_URL + "?a=" + action + ucArgs(context, uid, token));
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}

	/** 阅读币余额：{"code":"1","remain":"…"}；网络错误时为null。 */
	public static JSONObject getUserRemain(Context context, String uid, String token) {
		return ucAction(context, "user_remain", uid, token);
	}

	/**
	 * 每日签到：code "1" 签到成功（bonus为所得阅读币），"2" 今天已签过，都带remain；网络错误时为null。
	 */
	public static JSONObject userSign(Context context, String uid, String token) {
		return ucAction(context, "user_sign", uid, token);
	}

	/** 查询启动公告；没有公告（code不是"1"）或网络错误时为null。uid为"-1"表示没有用户。 */
	public static NotificationBean noticeCheck(Context context, String uid) {
		try {
			// The token is sent empty, and HttpHelper parses the answer straight into a
			// NotificationBean.
			String url = UC_USER_URL + "?a=notice_check" + ucArgs(context, uid, "");
			NotificationBean bean = HttpHelper.get(url, null, NotificationBean.class);
			// Only code "1" counts as a notice; any other code gives null, the same as a network
			// failure.
			return bean != null && "1".equals(bean.getCode()) ? bean : null;
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}

	// ---- 充值中心 ----

	/** 充值渠道列表 */
	public static final String URL_RECHARGE_CHANNEL = "http://opendata.bookshop.example/web/alipay.php?a=recharge_channel&ct=android&pt=%s&v=%s&srcid=%s";
	/** 支付宝钱包支付：服务器生成并签名订单 */
	public static final String URL_ALIPAY_APP = "http://opendata.bookshop.example/web/alipay.php?a=alipay_app&uid=%s&fee=%s&paymethod=%s&ct=android&pt=%s&v=%s&srcid=%s";
	/** 充值卡支付（手机充值卡、Q币卡） */
	public static final String URL_CARD_PAY = "http://opendata.bookshop.example/web/alipay.php?a=card_pay&cardtype=%s&uid=%s&username=%s&fee=%s&cardno=%s&cardpwd=%s&ct=android&pt=%s&v=%s&srcid=%s";

	/** 充值渠道：{序号: "名称[,url[,默认标记]]"}；失败时为null。 */
	public static JSONObject rechargeChannel(Context context) {
		try {
			String url = String.format(URL_RECHARGE_CHANNEL, context.getString(R.string.apptype),
					new PhoneInfo(context).getCurrentVersion(), context.getString(R.string.channel));
			return HttpComm.sendJSONToServer(url + CommonUtils.getPublicArgs(context));
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}

	/** 服务器为这笔支付宝充值生成的订单与签名（均已URL编码）；失败时为null。 */
	public static AliPayBean alipayApp(Context context, String uid, double money,
			AlipayWalletPayTask.AliPayMethod method) {
		try {
			// money is a double formatted with %s, so 10 becomes "10.0" in the fee parameter.
			String url = String.format(URL_ALIPAY_APP, URLEncoder.encode(uid, "UTF-8"), money, method.getTag(),
					context.getString(R.string.apptype), new PhoneInfo(context).getCurrentVersion(),
					context.getString(R.string.channel));
			AliPayBean bean = HttpHelper.get(url + CommonUtils.getPublicArgs(context), null, AliPayBean.class);
			// An answer missing either the order content or its signature is treated as a failure.
			if (bean == null || bean.getContent() == null || bean.getSign() == null) {
				return null;
			}
			return bean;
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * 充值卡支付：cardType 为 "phone_card"（手机充值卡）或 "qq_card"（Q币卡）。
	 * 回答 {"code":..,"msg":..}，code "1" 为支付成功；失败时为null。
	 */
	public static JSONObject cardPay(Context context, String cardType, String uid, String username, int money,
			String cardNo, String cardPwd) {
		try {
			// cardType and money are inserted without encoding; the card number and password are
			// encoded, so they must be non-null.
			String url = String.format(URL_CARD_PAY, cardType, URLEncoder.encode(uid, "UTF-8"),
					URLEncoder.encode(username == null ? "" : username, "UTF-8"), money,
					URLEncoder.encode(cardNo, "UTF-8"), URLEncoder.encode(cardPwd, "UTF-8"),
					context.getString(R.string.apptype), new PhoneInfo(context).getCurrentVersion(),
					context.getString(R.string.channel));
			return HttpComm.sendJSONToServer(url + CommonUtils.getPublicArgs(context));
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}

	// ---- 用户行为日志 ----

	/** 上传一天的用户行为日志（POST 参数 data） */
	public static final String URL_USER_ACTION_RECORD = "http://opendata.example/web/user.php?a=user_action_record&date=%s&imei=%s&ct=android&pt=%s&v=%s&srcid=%s";

	/** 上传 date 那天的行为日志 records：{"code":"1"} 为服务器已收下；失败时为 null。 */
	public static JSONObject sendUserActionRecord(Context context, String date, String records) {
		try {
			PhoneInfo info = new PhoneInfo(context);
			String url = String.format(URL_USER_ACTION_RECORD, URLEncoder.encode(date, "UTF-8"),
					URLEncoder.encode(info.getImei(), "UTF-8"), context.getString(R.string.apptype),
					info.getCurrentVersion(), context.getString(R.string.channel)) + CommonUtils.getPublicArgs(context);
			// The records travel in the POST body as data, with a 15-second read timeout, rather
			// than in the URL.
			return postForm(url, "data=" + URLEncoder.encode(records, "UTF-8"), 15000);
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}
}
