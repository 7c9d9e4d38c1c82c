/*
 * Lists pending game updates followed by all download tasks, one row each, with a button whose
 * label and click action follow the item's state. refresh rebuilds the whole list whenever an
 * ApkDownloadObserver or ApkUpdateObserver event arrives (moved to the UI thread) and after a task
 * is removed. Click handlers hold the task or update item itself, so they read its state at click
 * time rather than when the row was drawn. Both observers are unregistered in onDestroy.
 */
package cn.mibetia.gamecenter.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.mibetia.gamecenter.api.ApkDownloadObserver;
import cn.mibetia.gamecenter.api.ApkUpdateObserver;
import cn.mibetia.gamecenter.api2.DownloadTaskManager;
import cn.mibetia.gamecenter.api2.DownloadUtil;
import cn.mibetia.gamecenter.api2.UpdateManager;
import cn.mibetia.gamecenter.config.GameCenterSdk;
import cn.mibetia.gamecenter.download.DownloadManager;
import cn.mibetia.gamecenter.model.DownloadTask;
import cn.mibetia.gamecenter.model.UpdateItem;
import cn.mibetia.gamecenter.util.DensityUtil;
import cn.mibetia.gamecenter.view.TitleBarLayout;
import cn.mibetia.gamecenter.view.VersionInfoLayout;

import java.io.File;

/**
 * 下载管理：下载任务（暂停、继续、安装、删除）和可更新的游戏（更新、安装）
 */
public class GameManagerActivity extends BaseActivity {

	private LinearLayout listLayout;
	private ApkDownloadObserver downloadMonitor;
	private ApkUpdateObserver updateMonitor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		TitleBarLayout titleBar = new TitleBarLayout(this);
		titleBar.getTitleTv().setText("下载管理");
		titleBar.getLeftButton().setImageResource(android.R.drawable.ic_menu_revert);
		titleBar.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Hidden here; on the details screen this button is what opens this activity.
		titleBar.getRightButton().setVisibility(View.GONE);
		root.addView(titleBar);
		ScrollView scroll = new ScrollView(this);
		listLayout = new LinearLayout(this);
		listLayout.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(listLayout);
		root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		setContentView(root);
		downloadMonitor = new ApkDownloadObserver(this, new ApkDownloadObserver.DownloadListener() {
			@Override
			public void onDownloadEvent(int code, DownloadTask obj) {
				refreshOnUiThread();
			}
		});
		updateMonitor = new ApkUpdateObserver(this, new ApkUpdateObserver.UpdateListener() {
			@Override
			public void onUpdateEvent(int code, String packageName) {
				refreshOnUiThread();
			}
		});
		refresh();
	}

	private void refreshOnUiThread() {
		runOnUiThread(new Runnable() {
			public void run() {
				refresh();
			}
		});
	}

	private void refresh() {
		// Every event clears and recreates all rows; update rows always come before task rows.
		listLayout.removeAllViews();
		for (UpdateItem item : UpdateManager.getInstance(this).getUpdateList(this)) {
			addUpdateRow(item);
		}
		for (DownloadTask task : DownloadTaskManager.getInstance(this).getAllTasks()) {
			addTaskRow(task);
		}
		// The placeholder appears only when there are neither updates nor tasks.
		if (listLayout.getChildCount() == 0) {
			TextView empty = new TextView(this);
			empty.setText("没有下载任务");
			empty.setGravity(Gravity.CENTER);
			listLayout.addView(empty, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					DensityUtil.dip2px(this, 80)));
		}
	}

	private LinearLayout newRow(View info, Button button) {
		LinearLayout row = new LinearLayout(this);
		row.setGravity(Gravity.CENTER_VERTICAL);
		int padding = DensityUtil.dip2px(this, 10);
		row.setPadding(padding, padding, padding, padding);
		// Weight 1 at zero width gives the info view all space left by the button; addTaskRow then
		// appends the remove button to the returned row.
		row.addView(info, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		row.addView(button);
		listLayout.addView(row);
		return row;
	}

	private void addTaskRow(final DownloadTask task) {
		TextView info = new TextView(this);
		info.setTextColor(Color.BLACK);
		// The name falls back to the parsed apk's package name, then to an empty string.
		String name = task.getName() != null ? task.getName()
				: task.getApkInfo() != null ? task.getApkInfo().packageName : "";
		info.setText(name + "\n" + stateText(task.getState(), task.getDownloadedSize(), task.getTotalSize()));
		final Button button = new Button(this);
		final Context context = this;
		switch (task.getState()) {
		case 0:
			button.setText("暂停");
			break;
		case 2:
			button.setText("安装");
			break;
		case 3:
			button.setText("已安装");
			// Installed rows are disabled, so their click handler never runs for state 3.
			button.setEnabled(false);
			break;
		default:
			button.setText("继续");
			break;
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// State is read when clicked; the label may lag until the next refresh.
				if (task.getState() == 0) {
					DownloadManager.getInstance().pauseDownload(task);
				} else if (task.getState() == 2) {
					DownloadUtil.installApk(context, task);
				} else {
					DownloadUtil.enqueueDownloadWithContext(context, task);
				}
			}
		});
		Button remove = new Button(this);
		remove.setText("删除");
		remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeTask(task);
			}
		});
		newRow(info, button).addView(remove);
	}

	/**
	 * 删除任务：停止下载，移出任务列表，删除已下载的文件和临时文件
	 */
	private void removeTask(DownloadTask task) {
		// Stops the download before removing the task from the list and saving, so the saved list
		// no longer holds it; the apk and its ENCRYPTED_EXT sibling are then deleted.
		DownloadManager.getInstance().removeDownload(task);
		DownloadTaskManager manager = DownloadTaskManager.getInstance(this);
		// DownloadTask is compared as an object, so indexOf finds the very instance this row was
		// built from.
		manager.removeTaskAt(manager.getAllTasks().indexOf(task));
		manager.saveTasks(this);
		// getApkPath falls back to a path derived from the URL, so both files are tried even when
		// no explicit path was set.
		if (task.getApkPath() != null) {
			new File(task.getApkPath()).delete();
			new File(task.getApkPath() + GameCenterSdk.ENCRYPTED_EXT).delete();
		}
		refresh();
	}

	private void addUpdateRow(final UpdateItem item) {
		VersionInfoLayout info = new VersionInfoLayout(this);
		info.getNameTv().setText(item.getAppName());
		// The installed version comes from the cached local app map; it stays empty when the
		// package is not installed.
		String installed = UpdateManager.getInstance(this).getLocalApps().containsKey(item.getPackagename())
				? UpdateManager.getInstance(this).getLocalApps().get(item.getPackagename()).versionName : "";
		info.getOldVersionTv().setText(installed);
		info.getNewVersionTv().setText(item.getGameversion());
		info.getNewsizeTv().setText(stateText(item.getState(), item.getDownloadedSize(), item.getTotalSize()));
		Button button = new Button(this);
		// Update items: 0 shows pause, 3 shows a disabled "已更新", and any other state starts the
		// update on click.
		button.setText(item.getState() == 0 ? "暂停" : item.getState() == 3 ? "已更新" : "更新");
		button.setEnabled(item.getState() != 3);
		final Context context = this;
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item.getState() == 0) {
					DownloadManager.getInstance().pauseUpdate(item);
				} else {
					DownloadManager.getInstance().startUpdate(item, context);
				}
			}
		});
		newRow(info, button);
	}

	/**
	 * Example: state 1 with 40 of 160 MB gives "已暂停 25%", and state 1 with total 0 gives "等待下载";
	 * the total > 0 check prevents division by zero.
	 */
	private static String stateText(int state, long done, long total) {
		switch (state) {
		case 0:
			return total > 0 ? "下载中 " + done * 100 / total + "%" : "下载中";
		case 2:
			return "已下载";
		case 3:
			return "已安装";
		default:
			return total > 0 ? "已暂停 " + done * 100 / total + "%" : "等待下载";
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		downloadMonitor.unregister(this);
		updateMonitor.unregister(this);
	}
}
