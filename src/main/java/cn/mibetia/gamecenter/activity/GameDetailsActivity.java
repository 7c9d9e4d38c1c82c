/*
 * Shows one game's details with a single download button whose label and action follow the
 * matching DownloadTask. start packs the ids into an intent. onCreate builds the views and
 * registers an ApkDownloadObserver. It then fills the screen from DataCache or, when nothing is
 * cached, from ApiRequests.requestGameImage. showDetail binds the response, looks up the task by
 * download URL and only then enables the button, so onDownloadClick can rely on detail being set;
 * the observer is unregistered in onDestroy.
 */
package cn.mibetia.gamecenter.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.mibetia.gamecenter.api.ApkDownloadObserver;
import cn.mibetia.gamecenter.api.ResultCallback;
import cn.mibetia.gamecenter.api2.AdImageLoader;
import cn.mibetia.gamecenter.api2.ApiRequests;
import cn.mibetia.gamecenter.api2.DataCache;
import cn.mibetia.gamecenter.api2.DownloadTaskManager;
import cn.mibetia.gamecenter.api2.DownloadUtil;
import cn.mibetia.gamecenter.download.DownloadManager;
import cn.mibetia.gamecenter.model.DownloadTask;
import cn.mibetia.gamecenter.response.BaseResponse;
import cn.mibetia.gamecenter.response.GameDetailResponse;
import cn.mibetia.gamecenter.util.DensityUtil;
import cn.mibetia.gamecenter.view.TitleBarLayout;

/**
 * 游戏详情：图标、名称、版本、大小、下载次数、评分、截图、介绍和下载按钮
 */
public class GameDetailsActivity extends BaseActivity {

	/**
	 * Intent extra keys read back in onCreate; IMAGE_ID is read a second time in onDownloadClick
	 * to become the new task's source id.
	 */
	public static final String GAME_ID = "ewan_game_id";
	public static final String IMAGE_ID = "ewan_image_id";
	public static final String PACKET_ID = "ewan_packet_id";

	private int gameId;
	private ImageView iconView;
	private TextView nameTv, infoTv, detailsTv;
	private LinearLayout shotsLayout;
	private Button downloadButton;
	private GameDetailResponse detail;
	private DownloadTask task;
	private ApkDownloadObserver downloadMonitor;

	/**
	 * 打开游戏详情
	 */
	public static void start(Context context, int gameId, int imageId, String packetId) {
		Intent intent = new Intent(context, GameDetailsActivity.class);
		intent.putExtra(GAME_ID, gameId);
		intent.putExtra(IMAGE_ID, imageId);
		intent.putExtra(PACKET_ID, packetId);
		// A non-Activity context such as the Application has no task to start into, so Android
		// requires FLAG_ACTIVITY_NEW_TASK there.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Missing extras give 0 for the ids and null for the packet id.
		gameId = getIntent().getIntExtra(GAME_ID, 0);
		final int imageId = getIntent().getIntExtra(IMAGE_ID, 0);
		String packetId = getIntent().getStringExtra(PACKET_ID);
		initViews();
		// Only events whose URL equals the current task's URL redraw the button, and they are
		// posted to the UI thread first; until showDetail sets task every event is ignored.
		downloadMonitor = new ApkDownloadObserver(this, new ApkDownloadObserver.DownloadListener() {
			@Override
			public void onDownloadEvent(int code, DownloadTask obj) {
				if (task != null && obj != null && task.getUrl().equals(obj.getUrl())) {
					runOnUiThread(new Runnable() {
						public void run() {
							showTaskState();
						}
					});
				}
			}
		});
		// A cached detail skips both the progress dialog and the network request.
		detail = DataCache.getInstance().getGameDetail(this, gameId);
		if (detail != null) {
			showDetail();
			return;
		}
		showProgressDialog(null);
		// On success the response is cast to GameDetailResponse and shown; on error a message
		// dialog is shown and its button finishes the activity.
		ApiRequests.requestGameImage(this, gameId, imageId, packetId, "", new ResultCallback() {

			@Override
			public void onSuccess(BaseResponse result) {
				dismissProgressDialog();
				detail = (GameDetailResponse) result;
				showDetail();
			}

			@Override
			public void onError(int errorCode, String message) {
				dismissProgressDialog();
				showMessageDialog("网络有点问题哦~", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
			}
		});
	}

	private void initViews() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		TitleBarLayout titleBar = new TitleBarLayout(this);
		titleBar.getTitleTv().setText("游戏详情");
		titleBar.getLeftButton().setImageResource(android.R.drawable.ic_menu_revert);
		titleBar.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.getRightButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GameDetailsActivity.this, GameManagerActivity.class));
			}
		});
		root.addView(titleBar);
		ScrollView scroll = new ScrollView(this);
		// Zero height with weight 1 gives the scroll area all space between the title bar and the
		// download button, which keeps the button pinned at the bottom.
		root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		int padding = DensityUtil.dip2px(this, 12);
		content.setPadding(padding, padding, padding, padding);
		scroll.addView(content);
		iconView = new ImageView(this);
		int icon = DensityUtil.dip2px(this, 64);
		content.addView(iconView, new LinearLayout.LayoutParams(icon, icon));
		nameTv = new TextView(this);
		nameTv.setTextSize(18f);
		nameTv.setTextColor(Color.BLACK);
		content.addView(nameTv);
		infoTv = new TextView(this);
		infoTv.setTextColor(Color.GRAY);
		content.addView(infoTv);
		shotsLayout = new LinearLayout(this);
		content.addView(shotsLayout);
		detailsTv = new TextView(this);
		detailsTv.setTextColor(Color.DKGRAY);
		content.addView(detailsTv);
		downloadButton = new Button(this);
		downloadButton.setText("下载");
		// Stays disabled until showDetail has run, so a click never reaches onDownloadClick with a
		// null detail.
		downloadButton.setEnabled(false);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDownloadClick();
			}
		});
		root.addView(downloadButton);
		setContentView(root);
	}

	private void showDetail() {
		nameTv.setText(detail.getName());
		// Size is shown in KB by integer division, e.g. 5,000,000 bytes gives 4882KB.
		infoTv.setText("版本:" + detail.getVersion() + "  大小:" + (detail.getSize() / 1024) + "KB  下载:"
				+ detail.getCount() + "次  评分:" + detail.getScore());
		detailsTv.setText(detail.getDetails());
		loadImage(iconView, detail.getIconUrl());
		int height = DensityUtil.dip2px(this, 160);
		// Each screenshot is 160dp tall and 3/5 as wide (96dp), placed side by side in
		// shotsLayout.
		for (String url : detail.getImageList()) {
			ImageView shot = new ImageView(this);
			shotsLayout.addView(shot, new LinearLayout.LayoutParams(height * 3 / 5, height));
			loadImage(shot, url);
		}
		DownloadTaskManager manager = DownloadTaskManager.getInstance(this);
		// An existing task for the URL is tried first, then findApkByUrl; if both are null the
		// button reads "下载" and onDownloadClick creates the task.
		task = manager.findTaskByUrl(detail.getDownloadUrl());
		if (task == null) {
			task = manager.findApkByUrl(this, detail.getDownloadUrl());
		}
		downloadButton.setEnabled(true);
		showTaskState();
	}

	private void loadImage(final ImageView view, String url) {
		// The game id as a string is the loader tag; AdImageLoader delivers the bitmap on the main
		// thread and never calls back on failure.
		AdImageLoader.getInstance().loadImage(this, "" + gameId, url, new AdImageLoader.ImageLoadCallback() {
			@Override
			public void onImageLoaded(String tag, String u, Bitmap bitmap) {
				view.setImageBitmap(bitmap);
			}
		});
	}

	/**
	 * 按钮文字跟随任务状态：下载中、继续、安装、已安装
	 */
	private void showTaskState() {
		if (task == null) {
			downloadButton.setText("下载");
			return;
		}
		// States follow DownloadTask: 0 downloading, 2 downloaded, 3 installed, anything else
		// continues. Progress is shown as a percent, e.g. 30 MB of 120 MB gives "暂停 25%"; the
		// total > 0 check avoids dividing by zero before the size is known.
		switch (task.getState()) {
		case 0:
			long total = task.getTotalSize();
			downloadButton.setText(total > 0 ? "暂停 " + task.getDownloadedSize() * 100 / total + "%" : "暂停");
			break;
		case 2:
			downloadButton.setText("安装");
			break;
		case 3:
			downloadButton.setText("已安装");
			break;
		default:
			downloadButton.setText("继续");
			break;
		}
	}

	private void onDownloadClick() {
		// The first click creates and registers a persistent task. Its default state 1 falls into
		// the last branch below, so it is enqueued right away.
		if (task == null) {
			task = new DownloadTask(this, true);
			task.setDownloadUrl(detail.getDownloadUrl());
			task.setName(detail.getName());
			task.setGameId(gameId);
			task.setSourceId(getIntent().getIntExtra(IMAGE_ID, 0));
			task.setPackageName(detail.getPacketName());
			DownloadTaskManager.getInstance(this).addTask(this, task, true);
		}
		// The button works as a toggle: downloading pauses, downloaded installs, installed does
		// nothing, and new, paused or failed tasks are enqueued.
		if (task.getState() == 0) {
			DownloadManager.getInstance().pauseDownload(task);
		} else if (task.getState() == 2) {
			DownloadUtil.installApk(this, task);
		} else if (task.getState() != 3) {
			DownloadUtil.enqueueDownloadWithContext(this, task);
		}
		// Redraws at once; later progress arrives through downloadMonitor.
		showTaskState();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		downloadMonitor.unregister(this);
	}
}
