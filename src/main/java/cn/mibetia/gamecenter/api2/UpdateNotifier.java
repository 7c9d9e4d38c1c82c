/*
 * Checks for game updates through ApiRequests.checkUpdates. When updates exist it shows a
 * notification with their count, and it broadcasts UpdateCheckObserver.finishedAction on success
 * and failure alike so listeners always learn that the check ended. It also logs how many packet
 * ids DataCache holds and installs full update packages once they are downloaded.
 */
package cn.mibetia.gamecenter.api2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cn.mibetia.gamecenter.api.ResultCallback;
import cn.mibetia.gamecenter.api.UpdateCheckObserver;
import cn.mibetia.gamecenter.model.UpdateItem;
import cn.mibetia.gamecenter.response.BaseResponse;
import cn.mibetia.gamecenter.util.ApkParser;
import cn.mibetia.gamecenter.util.Logger;

import java.util.List;

/**
 * 游戏更新的检查与通知
 */
public class UpdateNotifier {

	private static final String TAG = UpdateNotifier.class.getSimpleName();
	private static final String CHANNEL_ID = "ewan_gamecenter_update";
	/**
	 * A fixed id, so a new notification replaces the previous one instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 0x6e01;

	/**
	 * 本地应用扫描完成后记录带packetid的游戏数
	 */
	public static void report(Context context) {
		int count = 0;
		for (String packetId : DataCache.getInstance().getPacketIds(context)) {
			// Null entries are not counted.
			if (packetId != null) {
				count++;
			}
		}
		Logger.e(TAG, "已安装的合作游戏数:" + count);
	}

	/**
	 * 检查更新；有更新时发通知，检查结束（成功或失败）后发送检查完成广播
	 */
	public static void show(Context context) {
		// The application context is kept because the callback may run after the caller is gone.
		final Context app = context.getApplicationContext();
		ApiRequests.checkUpdates(app, new ResultCallback() {

			@Override
			public void onSuccess(BaseResponse result) {
				// The count comes from UpdateManager's view of DataCache rather than from result.
				List<UpdateItem> updates = UpdateManager.getInstance(app).getUpdateList(app);
				if (updates.size() > 0) {
					notifyUpdates(app, updates.size());
				}
				app.sendBroadcast(new Intent(UpdateCheckObserver.finishedAction));
			}

			@Override
			public void onError(int errorCode, String message) {
				Logger.e(TAG, "检查更新失败:" + errorCode + " " + message);
				app.sendBroadcast(new Intent(UpdateCheckObserver.finishedAction));
			}
		});
	}

	/**
	 * 更新包下载完成：整包直接安装
	 */
	public static void onUpdateDownloaded(Context context, UpdateItem item) {
		// Type 1 items are patches stored at getPatchPath and are only logged; other types install
		// the full apk at getApkPath.
		if (item.getUpdateType() == 1) {
			Logger.error(TAG, "增量更新包已下载，不能直接安装:" + item.getPatchPath());
			return;
		}
		ApkParser.installApk(context, item.getApkPath());
	}

	private static void notifyUpdates(Context context, int count) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From Android 8 a notification needs a channel; creating one with an existing id leaves
		// the channel in place.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "游戏更新",
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.setContentTitle("游戏更新")
				.setContentText("有" + count + "款游戏可以更新")
				.setAutoCancel(true);
		nm.notify(NOTIFICATION_ID, builder.build());
	}
}
