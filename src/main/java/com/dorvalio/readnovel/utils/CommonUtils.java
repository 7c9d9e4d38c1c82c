/*
 * Static helpers shared by screens and background tasks. They build the common query suffix for
 * requests, name and locate cached chapter files, keep account state in LocalStore, and open the
 * account, top-up and author pages. The chapter file name built here is the one Util and ReadUtils
 * use to find cached text, so all three must agree on it. The dialog and view helpers work on the
 * given Activity and need the UI thread.
 */
package com.dorvalio.readnovel.utils;

import java.io.File;
import java.net.URLEncoder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorvalio.readnovel.base.QZoneAble;
import com.dorvalio.readnovel.common.Constants;
import com.dorvalio.readnovel.common.LocalStore;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.task.FindUserTask;
import com.readnovel.base.common.NetType;
import com.readnovel.base.util.LogUtils;
import com.readnovel.base.util.NetUtils;
import com.readnovel.base.util.ViewUtils;
import com.xs.webad.R;
import com.slidingmenu.lib.app.SlidingFragmentActivity;
import com.xs.ad.AppWall;
import com.xs.ad.GameCenter;
import com.xs.cn.activitys.LoginActivity;
import com.xs.cn.activitys.MyInfoActivity;
import com.xs.cn.activitys.MySubVipActivity;
import com.xs.cn.activitys.ReadingActivity;

/**
 * 公共方法。
 */
public class CommonUtils {

	// ---- 公共参数与版本 ----

	/**
	 * 每个请求都带的公共参数（机型、系统版本、网络），以"&"开头，接在已有查询参数后面。
	 */
	public static String getPublicArgs(Context context) {
		// The network type decides the net value: wifi, mobile, or "none" for anything else.
		NetType nt = NetUtils.checkNet();
		String net = NetType.TYPE_WIFI.equals(nt) ? "wifi" : NetType.TYPE_MOBILE.equals(nt) ? "mobile" : "none";
		try {
			// Model and OS version are URL-encoded since they may contain spaces, and
			// String.valueOf turns a null into "null". If encoding throws, only the net parameter
			// is returned, so callers always get a string starting with "&".
			return "&model=" + URLEncoder.encode(String.valueOf(Build.MODEL), "UTF-8")
					+ "&osv=" + URLEncoder.encode(String.valueOf(Build.VERSION.RELEASE), "UTF-8")
					+ "&net=" + net;
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return "&net=" + net;
		}
	}

	/** 应用的versionCode，取不到时为0。 */
	public static int getAppVersionCode(Context context) {
		try {
			// Flag 0 asks for no extra package data; any failure, such as the package not being
			// found, gives 0.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return 0;
		}
	}

	// ---- 章节缓存文件，在线书的最后一页 ----

	/**
	 * 章节缓存文件的名字（相对书籍缓存目录）：书号/章节号_更新时间.txt。章节更新后名字随之改变，
	 * 于是重新下载。
	 */
	public static String getBookFile(String aid, String textId, String updateTime) {
		// For example aid "100", textId "5" and updateTime "1400" give "100/5_1400.txt". A null
		// time gives "100/5_.txt", which differs from the name for any non-empty time.
		return aid + File.separator + textId + "_" + (updateTime == null ? "" : updateTime) + ".txt";
	}

	/** 书籍缓存目录下的这个文件。 */
	public static File bookFile(String fileName) {
		return new File(Constants.READNOVEL_BOOK, fileName);
	}

	/** 在线书读到了最后一页：告诉读者书已完结（finishflag 为 "1"），或这已是最新一章、作者还在更新。 */
	public static void doReadLastPage(Activity activity, String finishflag, String aid, String title) {
		// A null title becomes an empty string before formatting; any finishflag other than "1"
		// shows the serial message.
		String msg = "1".equals(finishflag)
				? activity.getString(R.string.reading_book_finished, title == null ? "" : title)
				: activity.getString(R.string.reading_book_serial, title == null ? "" : title);
		ViewUtils.showDialog(activity, msg, null);
	}

	// ---- 账号 ----

	/** 记下已用账号登录（注册、登录成功时调用）；用户本身由UserHelper.setUser保存。 */
	public static void saveLoginStatus(Context context, String uid, Constants.LoginType type) {
		LocalStore.setCurLoginStatus(context, LocalStore.UserLoginStatus.login);
	}

	/** 退出登录：清除当前用户和记住的密码，此后也不再自动使用游客账号，直到再次登录。 */
	public static void logout(Activity act) {
		UserHelper.getInstance().setUser(null);
		LocalStore.setUserPwd(act, "");
		LocalStore.setCurLoginStatus(act, LocalStore.UserLoginStatus.logout);
	}

	/**
	 * Does nothing when the activity does not implement QZoneAble; the same holds for the two
	 * methods below.
	 */
	public static void loginForQQ(Activity act) {
		if (act instanceof QZoneAble) {
			((QZoneAble) act).loginQQ();
		}
	}

	public static void loginForWeichat(Activity act) {
		if (act instanceof QZoneAble) {
			((QZoneAble) act).loginWeichat();
		}
	}

	public static void loginForSina(Activity act) {
		if (act instanceof QZoneAble) {
			((QZoneAble) act).loginSina();
		}
	}

	/** 更换头像：从相册选取（请求码MyInfoActivity.IMAGE_REQUEST_CODE），或拍照（CAMERA_REQUEST_CODE，照片存到MyInfoActivity.getAvatarUri()）。 */
	public static void uploadPhoto(final Activity act) {
		new AlertDialog.Builder(act).setTitle("更换头像")
				.setItems(new String[] { "从相册选择", "拍照" }, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 is the album item and anything else is the camera item, matching
						// the order of the items array. The result returns to the activity's
						// onActivityResult with the matching request code.
						if (which == 0) {
							Intent intent = new Intent(Intent.ACTION_PICK);
							intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
							act.startActivityForResult(intent, MyInfoActivity.IMAGE_REQUEST_CODE);
						} else {
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera writes the photo to this uri instead of returning it in
							// the result data.
							intent.putExtra(MediaStore.EXTRA_OUTPUT, MyInfoActivity.getAvatarUri());
							act.startActivityForResult(intent, MyInfoActivity.CAMERA_REQUEST_CODE);
						}
					}
				}).show();
	}

	// ---- 标题栏（登录、修改邮箱、修改密码共用） ----

	/** 标题栏显示 title 和返回按钮，点返回关闭这个页面。 */
	public static void setTitleWithBack(final Activity act, String title) {
		// The activity's layout must contain title_tv and title_btn_left2; otherwise findViewById
		// returns null and these calls throw.
		TextView tv = (TextView) act.findViewById(R.id.title_tv);
		tv.setText(title);
		Button back = (Button) act.findViewById(R.id.title_btn_left2);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				act.finish();
			}
		});
	}

	// ---- 充值中心入口 ----

	/** 打开充值中心 */
	public static void goToConsume(Activity activity) {
		Intent intent = new Intent();
		// The top-up screen is named by a class-name string, so renaming that class is not caught
		// at compile time.
		intent.setClassName(activity, "com.xs.cn.activitys.BaseConsumeCenter");
		activity.startActivity(intent);
	}

	// ---- 个人中心的入口 ----

	/** 设置：打开（再点收起）主界面的侧滑菜单 */
	public static void goToSetting(Activity activity) {
		// Only the sliding-menu activity can toggle its menu; from any other activity this does
		// nothing.
		if (activity instanceof SlidingFragmentActivity) {
			((SlidingFragmentActivity) activity).toggle();
		}
	}

	/** 游戏中心 */
	public static void goToGameCenter(Activity activity) {
		GameCenter.entry(activity);
	}

	/** 积分墙 */
	public static void goToAppWall(Activity activity) {
		AppWall.show(activity);
	}

	// ---- 个人中心打开的页面 ----

	/** 作者中心（后台网页） */
	private static final String URL_AUTHOR_CENTER = "http://opendata.novels.example/web/user.php?a=author_center&userid=%s&token=%s";

	/** 登录 */
	public static void goToLogin(Activity activity) {
		activity.startActivity(new Intent(activity, LoginActivity.class));
	}

	/** 我的资料 */
	public static void goMyInfo(Activity activity) {
		Intent intent = new Intent();
		// Started by a class-name string, like the top-up screen.
		intent.setClassName(activity, "com.xs.cn.activitys.MyInfoActivity");
		activity.startActivity(intent);
	}

	/** 包月订阅 */
	public static void goMySubVip(Activity activity) {
		activity.startActivity(new Intent(activity, MySubVipActivity.class));
	}

	/** 作者中心：在单页浏览中打开，没有用户时去登录 */
	public static void goToAuthorCenter(final Activity activity) {
		// The user is looked up through a callback that may run later; a null user sends the
		// reader to the login screen instead.
		UserHelper.getInstance().getUser(activity, new FindUserTask.FindUserListener() {
			@Override
			public void callback(User user, String message) {
				if (user == null) {
					goToLogin(activity);
					return;
				}
				Intent intent = new Intent(activity, ReadingActivity.class);
				// The first %s takes the uid and the second the token; ReadingActivity gets the
				// page through its url and title extras.
				intent.putExtra("url", String.format(URL_AUTHOR_CENTER, user.getUid(), user.getToken()));
				intent.putExtra("title", activity.getString(R.string.author_center));
				activity.startActivity(intent);
			}
		});
	}
}
