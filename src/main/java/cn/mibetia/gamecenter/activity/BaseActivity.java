/*
 * Base activity that registers each instance with ActivityManager and shares one package-install
 * receiver across all instances. The receiver is registered on the application context by the
 * first onCreate and unregistered when the last tracked activity is destroyed. The class saves
 * download tasks on every stop and offers progress and alert dialog helpers. When a package is
 * installed, the receiver moves matching download tasks and update items from state 2 to 3 and
 * broadcasts the change.
 */
package cn.mibetia.gamecenter.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import cn.mibetia.gamecenter.api2.DownloadTaskManager;
import cn.mibetia.gamecenter.api2.UpdateManager;
import cn.mibetia.gamecenter.download.DownloadMessages;
import cn.mibetia.gamecenter.model.DownloadTask;
import cn.mibetia.gamecenter.model.UpdateItem;
import cn.mibetia.gamecenter.util.ApkParser;
import cn.mibetia.gamecenter.util.Logger;

import java.util.List;

public class BaseActivity extends Activity {
	private final String TAG = BaseActivity.class.getSimpleName();
	/**
	 * Static so that only one receiver exists across all subclasses; null means none is
	 * registered.
	 */
	private static PackageInstallReceiver packageReceiver = null;
	private ProgressDialog progressDialog = null;
	private Dialog alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityManager.addActivity(this);

		// Registered on the application context rather than this activity, so it outlives this
		// activity and is registered only the first time.
		if (packageReceiver == null) {
			packageReceiver = new PackageInstallReceiver();
			IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			filter.addDataScheme("package");
			getApplicationContext().registerReceiver(packageReceiver, filter);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// 保存下载状态
		DownloadTaskManager.getInstance(getApplicationContext()).saveTasks(
				getApplication());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityManager.removeActivity(this);
		// Unregisters only when the last tracked activity is gone; resetting to null lets the next
		// onCreate register it again.
		if (ActivityManager.isEmpty() && packageReceiver != null) {
			getApplicationContext().unregisterReceiver(packageReceiver);
			packageReceiver = null;
		}
	}

	/**
	 * Builds a new non-cancelable dialog on each call and stores it in progressDialog; a null
	 * message gets the default loading text.
	 */
	protected void showProgressDialog(final String Msg) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				progressDialog = new ProgressDialog(BaseActivity.this);
				if (Msg == null)
					progressDialog.setMessage("数据加载中...");
				else
					progressDialog.setMessage(Msg);
				progressDialog.setIndeterminate(false);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		});
	}

	protected void dismissProgressDialog() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					// Exceptions from dismiss are caught and ignored, and the field is cleared
					// either way, so a later call does nothing.
					try {
						progressDialog.dismiss();
					} catch (Exception e) {

					}
					progressDialog = null;
				}
			}
		});
	}

	protected void showMessageDialog(final String Msg,
			final DialogInterface.OnClickListener listener) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				showConfirmDialog(Msg, "确定", listener);
			}
		});
	}

	/**
	 * Shows with the title 提示 and a single button: the empty negative text comes with a null
	 * listener, so the check in showCancelableAlertDialog leaves that button out.
	 */
	protected void showConfirmDialog(String text, String positiveText,
			DialogInterface.OnClickListener positive) {
		showAlertDialog(0, "提示", text, positiveText, positive, "", null);
	}

	protected void showAlertDialog(int icon, String title, String text,
			String positiveText, DialogInterface.OnClickListener positive, String negativeText,
			DialogInterface.OnClickListener negative) {
		showCancelableAlertDialog(false, icon, title, text, positiveText,
				positive, negativeText, negative);
	}

	protected void showCancelableAlertDialog(boolean cancel, int icon,
			String title, String text, String positiveText,
			DialogInterface.OnClickListener positive, String negativeText,
			DialogInterface.OnClickListener negative) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(text);
		// A button is added only when both its label and its listener are non-null.
		if (positive != null && positiveText != null)
			builder.setNegativeButton(positiveText, positive);

		if (negative != null && negativeText != null)
			builder.setPositiveButton(negativeText, negative);

		// Non-cancelable when reached through showAlertDialog; only the latest dialog is kept in
		// alertDialog.
		builder.setCancelable(cancel);
		alertDialog = builder.create();
		alertDialog.show();
	}

	private class PackageInstallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The installed package name is the scheme-specific part of the package: URI carried
			// by the ACTION_PACKAGE_ADDED broadcast.
			Uri data = intent.getData();
			String pkgName = data.getEncodedSchemeSpecificPart();
			List <DownloadTask> downloadManagerList = DownloadTaskManager
					.getInstance(context).getAllTasks();
			Intent apkintent = new Intent();
			apkintent
					.setAction("ewan_gamecenter_apk_download_receiver_intent_filter");
			apkintent.putExtra("code", DownloadMessages.MSG_INSTALLED);
			String uid = apkintent.getStringExtra("ewan_install_tag");
			Logger.e(TAG, "===============================>install uid = "
					+ uid);

			for (DownloadTask item : downloadManagerList) {
				// 2: waiting for install
				if (item.getState() == 2) {

					// 安装时的反馈包名为空判断
					if (item.getApkInfo() == null) {
						// Apk info is parsed from the downloaded file the first time it is needed
						// and cached on the task, so the package comparison below can use it.
						ApkParser.ApkInfo apkinfo = ApkParser.getApkInfo(context,
								item.getFilePath());
						item.setApkInfo(apkinfo);
					}

					if (item.getApkInfo().packageName.equals(pkgName)) {
						// 3: installed
						item.setState(3);
						// A copy of the task is sent rather than the live list entry; the same
						// intent is reused, so each match overwrites the downloadobj extra before
						// it is sent.
						apkintent.putExtra("downloadobj", new DownloadTask(
								item));
						context.getApplicationContext().sendBroadcast(
								apkintent);
					}
				}
			}

			// Update items waiting for install (state 2) whose package name matches are marked 3
			// and announced with only the package name as the extra.
			if (UpdateManager.getInstance(context).getUpdateList(context) != null
					&& UpdateManager.getInstance(context).getUpdateList(context).size() > 0) {
				for (UpdateItem item : UpdateManager.getInstance(context).getUpdateList(context)) {
					if (item.getState() == 2) {
						if (item.getPackagename().equals(pkgName)) {
							item.setState(3);
							Intent updataintent = new Intent();
							updataintent
									.setAction("ewan_gamecenter_apk_update_receiver_intent_filter");
							updataintent.putExtra("code",
									DownloadMessages.MSG_INSTALLED);
							updataintent.putExtra("updateobj_packagename",
									pkgName);
							context.getApplicationContext().sendBroadcast(
									updataintent);
						}
					}
				}
			} else {
				return;
			}

		}
	}
}
