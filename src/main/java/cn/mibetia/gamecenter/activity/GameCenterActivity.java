/*
 * Hosts the game center screen, which shows a banner slideshow and a paged game list. onCreate
 * picks a layout, clears an empty shared cache, shows a progress dialog and posts a delayed
 * message, and the handler then runs initViews, which wires the title bar, observers and retry
 * dialog before calling loadData. loadData runs initAndReport, which logs in, may report the entry
 * position once, and calls loadGameListData. That method runs the banner and first-page requests
 * in parallel and joins them through two LoadStatus fields. A joined success builds the content
 * views; a failure either closes the page or shows a retry layout.
 */
package cn.mibetia.gamecenter.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.mibetia.gamecenter.api.ApkDownloadObserver;
import cn.mibetia.gamecenter.api.DataCallback;
import cn.mibetia.gamecenter.api.ResultCallback;
import cn.mibetia.gamecenter.api.ResultListener;
import cn.mibetia.gamecenter.api.UpdateCheckObserver;
import cn.mibetia.gamecenter.api2.ApiRequests;
import cn.mibetia.gamecenter.api2.DataCache;
import cn.mibetia.gamecenter.api2.DownloadTaskManager;
import cn.mibetia.gamecenter.api2.UpdateManager;
import cn.mibetia.gamecenter.api2.UpdateNotifier;
import cn.mibetia.gamecenter.model.DownloadTask;
import cn.mibetia.gamecenter.model.GameItem;
import cn.mibetia.gamecenter.config.GameCenterSdk;
import cn.mibetia.gamecenter.response.BaseResponse;
import cn.mibetia.gamecenter.response.GameListResponse;
import cn.mibetia.gamecenter.util.Logger;
import cn.mibetia.gamecenter.view.GameCenterLayout;
import cn.mibetia.gamecenter.view.GameCenterView;
import cn.mibetia.gamecenter.view.GameListView;
import cn.mibetia.gamecenter.view.SlideshowView;

import java.util.List;

/**
 * <b>功能描述:</b><br>
 * 游戏中心页面，展示广告轮播和游戏列表<br>
 */
public class GameCenterActivity extends BaseActivity {
	private final String TAG = GameCenterActivity.class.getSimpleName();
	
	/**
	 * Intent extra keys read in onCreate and initViews; a missing extra leaves the matching field
	 * at its default.
	 */
	public static final String IS_SHOW_BACK_BTN_TAG = "GameCenterActivity_isShowBackBtn_Tag";
	public static final String IS_NEED_REPORT_ENTRY_POSITION = "is_need_report_entry_position";
	public static final String IS_CLOSE_ACTIVITY_WHEN_ERROR = "is_close_activity_when_error";

	private boolean needReportEntryPosition = false;
	/**
	 * Replaced in onCreate by the extra or the SDK flag. True means a load error offers only a
	 * dialog that finishes the page; false means a retry layout.
	 */
	private boolean closeWhenError = true;
	private boolean showBackBtn = true;
	/**
	 * Read from the extra named by GET_ENTRY_POSITION_KEY only when reporting is requested; it may
	 * stay null.
	 */
	private String entryPosition = null;
	/**
	 * Set only after the position report succeeds, so a failed report is tried again on the next
	 * retry.
	 */
	private boolean entryReported = false;
	public static final String GET_ENTRY_POSITION_KEY = "entry_position";

	private GameCenterView gameCenterView = null;
	/**
	 * 广告轮播容器
	 */
	private LinearLayout slideshowLayout = null;

	/**
	 * 游戏列表容器
	 */
	private LinearLayout listViewLayout = null;
	/**
	 * 广告轮播
	 */
	private SlideshowView slideshowView = null;
	/**
	 * 游戏列表
	 */
	private GameListView gameListView = null;
	
	/**
	 * 列表数据获取的进度
	 */
	private enum LoadStatus {
		/**
		 * UNKNUOW means the request is still pending; the banner and list states use it to tell which of
		 * the parallel requests finished last.
		 */
		LOAD_SUCCESS,
		LOAD_FAILED,
		UNKNUOW
	}
	
	/**
	 * Both are reset to UNKNUOW at the start of each loadGameListData and read by the other
	 * request's callback to decide which one reports the joined result.
	 */
	private LoadStatus bannerState = LoadStatus.UNKNUOW;
	private LoadStatus entryListState = LoadStatus.UNKNUOW;

	/**
	 * 更新通知
	 */
	private UpdateCheckObserver warningMonitor;

	/**
	 * 下载通知
	 */
	private ApkDownloadObserver downloadMonitor = null;
	
	/**
	 * Loads the next page for the game list. An empty page calls onNoMore, a non-empty page
	 * advances the cached count before onSuccess, and any other response or an error calls onFailed.
	 * All listener calls run on the UI thread.
	 */
	private DataCallback entryLoader = new DataCallback() {

		@Override
		public void onResult(final ResultListener listener) {
			// Requests the page at the cached count, the same counter that loadGameListData
			// advances after the first page.
			ApiRequests.requestPage(GameCenterActivity.this, DataCache.getInstance().getCount(),"",new ResultCallback() {
				
				@Override
				public void onSuccess(BaseResponse response) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// A response of any other type is reported as a failure, not as an
							// empty page.
							if (response instanceof GameListResponse) {
								GameListResponse resp = (GameListResponse) response;
								if (resp.getItems().size() <= 0) {
									if (listener != null) {
										listener.onNoMore();
									}
								} else {
									// The count is advanced before onSuccess, so a follow-up
									// request made from the listener asks for the next page.
									DataCache.getInstance().incrementCount();
									if (listener != null) {
										listener.onSuccess();
									}
								}
							} else {
								if (listener != null) {
									listener.onFailed();
								}
							}
						}
					});
				}
				
				@Override
				public void onError(int errorCode, String msg) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (listener != null) {
								listener.onFailed();
							}
						}
					});
				}
			});
		}
	};

	/**
	 * Resets the shared cache when no game list is cached or when its item list is null or empty,
	 * so the first load sends a fresh request.
	 */
	private void clearCacheIfEmpty(){
		GameListResponse list = DataCache.getInstance().getGameList(this);
		if(list != null){
			List<GameItem> itemlist = list.getItems();
			if(itemlist == null){
				DataCache.getInstance().reset();
			}else{
				if(itemlist.size() <= 0){
					DataCache.getInstance().reset();
				}
			}
		}else{
			DataCache.getInstance().reset();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The default true in getBooleanExtra is not used, because the extra is read only when it
		// is present.
		if (getIntent().hasExtra(IS_SHOW_BACK_BTN_TAG)) {
			showBackBtn = getIntent().getBooleanExtra(IS_SHOW_BACK_BTN_TAG, true);
		}
		
		if (getIntent().hasExtra(IS_CLOSE_ACTIVITY_WHEN_ERROR)) {
			closeWhenError = getIntent().getBooleanExtra(IS_CLOSE_ACTIVITY_WHEN_ERROR, true);
		} else {
			// Without the extra, the choice of error behaviour comes from
			// GameCenterSdk.isEntryEnabled.
			closeWhenError = GameCenterSdk.isEntryEnabled;
		}
		
		if(closeWhenError){
			gameCenterView = new GameCenterView(this);
			setContentView(gameCenterView);
		}else{
			// The retry mode wraps the game center view in a layout that also holds the error
			// layout. In the other mode dialogLayout stays null, and the retry wiring in initViews
			// checks for this.
			dialogContainer = new GameCenterLayout(this);
			setContentView(dialogContainer);
			gameCenterView = dialogContainer.getGameCenterView();
			dialogLayout = dialogContainer.getDialogLayout();
		}

		clearCacheIfEmpty();
		
		showProgressDialog("努力显示中...");
		// initViews runs through the handler's message 0 after 500 ms, while the progress dialog
		// is showing. onDestroy removes this message.
		handler.sendEmptyMessageDelayed(0, 500);
	}
	
	private GameCenterLayout dialogContainer = null;
	private LinearLayout dialogLayout = null;

    private Button rightButton = null;

	/**
	 * Runs after a load succeeds. It creates a new slideshow and a new list view, adds them to the
	 * containers taken in initViews, and makes the containers visible.
	 */
	private void showContent() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				slideshowView = new SlideshowView(GameCenterActivity.this);
				// slideshowLayout and listViewLayout are assigned in initViews, so this step
				// depends on initViews having run first.
				slideshowLayout.addView(slideshowView);
				slideshowLayout.setVisibility(View.VISIBLE);
				
				gameListView = new GameListView(GameCenterActivity.this,entryLoader);
				listViewLayout.addView(gameListView);
				listViewLayout.setVisibility(View.VISIBLE);
				
				// Shows the warning icon when there are pending updates or download tasks. This
				// step only shows it; onResume is the place that hides it.
				if ((UpdateManager.getInstance(GameCenterActivity.this).getUpdates(GameCenterActivity.this) != null && UpdateManager.getInstance(GameCenterActivity.this).getUpdates(GameCenterActivity.this).size() > 0)
						|| (DownloadTaskManager.getInstance(GameCenterActivity.this).getAllTasks() != null && DownloadTaskManager.getInstance(GameCenterActivity.this).getAllTasks().size() > 0)) {
					gameCenterView.getWarningImage().setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Created without an explicit Looper, so it is bound to the looper of the thread that builds
	 * the activity. Only message 0 has an action.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch(msg.what){
			case 0:
				initViews();
				break;
			default:
				break;
			}
			
		}
	};
	
	/**
	 * 初始化控件
	 */
	private void initViews() {
		// Reporting flags are read again on every initViews run, and entryReported is cleared so
		// that one report per page instance is allowed.
		needReportEntryPosition = getIntent().getBooleanExtra(IS_NEED_REPORT_ENTRY_POSITION, false);
		entryReported = false;
		if (needReportEntryPosition) {
			entryPosition = getIntent().getStringExtra(GET_ENTRY_POSITION_KEY);
		}
		
		// Kept in a field so the load-error path can disable it and the retry click can enable it
		// again.
		rightButton = gameCenterView.getTitleBarView().getRightButton();
		slideshowLayout = gameCenterView.getSlideshowviewlayout();
		listViewLayout = gameCenterView.getListviewlayout();
		gameCenterView.getTitleBarView().getLeftButton().setVisibility(showBackBtn ? View.VISIBLE : View.GONE);
		gameCenterView.getTitleBarView().getLeftButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GameCenterActivity.this, GameManagerActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		// The observer's callback is posted to the UI thread. It only ever shows the icon and
		// never hides it.
		warningMonitor = new UpdateCheckObserver(this, new UpdateCheckObserver.FinishedListener() {

			@Override
			public void onUpdateChecked() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (UpdateManager.getInstance(GameCenterActivity.this).getUpdates(GameCenterActivity.this) != null && UpdateManager.getInstance(GameCenterActivity.this).getUpdates(GameCenterActivity.this).size() > 0) {
							gameCenterView.getWarningImage().setVisibility(View.VISIBLE);
						}
					}
				});
			}
		});

		downloadMonitor = new ApkDownloadObserver(this, new ApkDownloadObserver.DownloadListener() {

			@Override
			public void onDownloadEvent(int eventType, DownloadTask task) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (DownloadTaskManager.getInstance(GameCenterActivity.this).getAllTasks() != null && DownloadTaskManager.getInstance(GameCenterActivity.this).getAllTasks().size() > 0) {
							gameCenterView.getWarningImage().setVisibility(View.VISIBLE);
						}
					}
				});
			}
		});
		
		//加载失败时可通过提示框重试
		if(!closeWhenError && dialogLayout != null){
			// The retry click undoes the error state set in loadData: it enables both title
			// buttons again, shows progress, hides the error layout and runs the whole load again.
			dialogContainer.getTipsDialog().setClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					rightButton.setEnabled(true);
					gameCenterView.getTitleBarView().getLeftButton().setEnabled(true);
					showProgressDialog("努力显示中...");
					dialogLayout.setVisibility(View.GONE);
					loadData();
				}
			});
		}
		
		loadData();
	}
	
	/**
	 * The error code and message from the chain are only logged. The mode set in onCreate decides
	 * whether the user gets a closing dialog or the retry layout.
	 */
	private void loadData() {
		initAndReport(new ResultCallback() {
			
			@Override
			public void onSuccess(BaseResponse response) {
				Logger.e(TAG, "获取数据成功");
				dismissProgressDialog();
				showContent();
			}
			
			@Override
			public void onError(int errorCode, String msg) {
				Logger.e(TAG, "errorCode = " + errorCode + "; msg = " + msg);
				dismissProgressDialog();
				if(closeWhenError){
					showMessageDialog("网络有点问题哦~", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
				}else{
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							// This branch is reached only when closeWhenError is false, and in
							// that case onCreate has set dialogLayout.
							dialogLayout.setVisibility(View.VISIBLE);
							rightButton.setEnabled(false);
							gameCenterView.getTitleBarView().getLeftButton().setEnabled(false);							
						}
						
					});
				}
			}
		});
	}
	
	/**
	 * 初始化游戏中心，成功后按需上报入口数据并加载列表数据
	 */
	private void initAndReport(final ResultCallback listener) {
		// The login info must succeed before any list data is requested. Any login failure is
		// passed to the listener as code 0 with a fixed message, and the original code is dropped.
		ApiRequests.getLoginInfo(this, new ResultCallback() {
			
			@Override
			public void onSuccess(BaseResponse response) {
				if (needReportEntryPosition) {
					// 入口数据只上报一次
					if (!entryReported) {
						Logger.e(TAG,"上报入口数据");
						// The report runs in parallel with the list load, and its failure is
						// ignored, apart from leaving entryReported false.
						ApiRequests.requestPosition(GameCenterActivity.this, entryPosition, new ResultCallback() {
							
							@Override
							public void onSuccess(BaseResponse response) {
								entryReported = true;
							}
							
							@Override
							public void onError(int errorCode, String msg) {

							}
						});
					} else {
						Logger.e(TAG,"入口已上报，不需要再上报了!");
					}
				}

				loadGameListData(listener);
				
				// UpdateNotifier.show runs on a new background thread so it does not block the
				// callback.
				new Thread(new Runnable() {
					public void run() {
						UpdateNotifier.show(GameCenterActivity.this);
					}
				}).start();
			}
			
			@Override
			public void onError(int errorCode, String msg) {
				listener.onError(0, "初始化失败！");
			}
		});
	}
	
	private void loadGameListData(final ResultCallback listener) {
		// When both the banner and the list are cached, success is reported at once with a null
		// response. Only null is checked here; an empty list is handled below.
		if (DataCache.getInstance().getPageBanner(this) != null && DataCache.getInstance().getGameList(this) != null) {
			listener.onSuccess(null);
			return;
		}
		
		bannerState = LoadStatus.UNKNUOW;
		entryListState = LoadStatus.UNKNUOW;
		
		// A cached banner counts as a success right away, so only the list request decides the
		// result.
		if (DataCache.getInstance().getPageBanner(this) == null) {
			ApiRequests.requestPlatformInfo(this, new ResultCallback() {

				@Override
				public void onSuccess(BaseResponse response) {
					// Whichever request finishes second reports the result. For example, if the
					// banner succeeds while the list is UNKNUOW, nothing is reported; if the list
					// then fails, its callback sees LOAD_SUCCESS and reports code 1.
					bannerState = LoadStatus.LOAD_SUCCESS;
					if (entryListState == LoadStatus.LOAD_SUCCESS) {
						listener.onSuccess(null);
					} else if (entryListState == LoadStatus.LOAD_FAILED) {
						listener.onError(1, "游戏列表数据获取失败!");
					}
				}

				@Override
				public void onError(int errorCode, String msg) {
					bannerState = LoadStatus.LOAD_FAILED;
					// If the list is still pending, the list callback will report the result once
					// it sees LOAD_FAILED.
					if (entryListState != LoadStatus.UNKNUOW) {
						listener.onError(0, "初始化数据获取失败!");
					}
				}
			});
		} else {
			bannerState = LoadStatus.LOAD_SUCCESS;
		}
		
		// A cached list counts only when it has at least one item; otherwise the page at the
		// cached count is requested.
		if (DataCache.getInstance().getGameList(this) != null && DataCache.getInstance().getGameList(this).getItems() != null && DataCache.getInstance().getGameList(this).getItems().size() > 0) {
			entryListState = LoadStatus.LOAD_SUCCESS;
		} else {
			ApiRequests.requestPage(this, DataCache.getInstance().getCount(),"", new ResultCallback() {
				
				@Override
				public void onSuccess(BaseResponse response) {
					entryListState = LoadStatus.LOAD_SUCCESS;
					if (bannerState == LoadStatus.LOAD_SUCCESS) {
						listener.onSuccess(null);
					} else if (bannerState == LoadStatus.LOAD_FAILED) {
						// With the banner failed, a successful list still ends in error code 0.
						// Code 1 is used only for list failures.
						listener.onError(0, "初始化数据获取失败!");
					}
					// Unlike entryLoader, the count is advanced after the listener runs.
					DataCache.getInstance().incrementCount();
				}
				
				@Override
				public void onError(int errorCode, String msg) {
					entryListState = LoadStatus.LOAD_FAILED;
					if (bannerState != LoadStatus.UNKNUOW) {
						listener.onError(1, "游戏列表数据获取失败!");
					}
				}
			});
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (gameCenterView != null) {
			runOnUiThread(new Runnable() {
	
				@Override
				public void run() {
					// Unlike the observers, this check also hides the icon when there are no
					// updates or tasks, so returning from the manager page clears it.
					if ((UpdateManager.getInstance(GameCenterActivity.this).getUpdates(GameCenterActivity.this) != null && UpdateManager.getInstance(GameCenterActivity.this).getUpdates(GameCenterActivity.this).size() > 0)
							|| (DownloadTaskManager.getInstance(GameCenterActivity.this).getAllTasks() != null && DownloadTaskManager.getInstance(GameCenterActivity.this).getAllTasks().size() > 0)) {
						gameCenterView.getWarningImage().setVisibility(View.VISIBLE);
					} else {
						gameCenterView.getWarningImage().setVisibility(View.GONE);
					}
				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		Logger.e(TAG, "GameCenterActivity onDestroy!!!!");
		// initViews must not run for a page left before its delayed message
		handler.removeMessages(0);

		// gameListView exists only if showContent ran, so it is null for a page that closed before
		// a load succeeded.
		if (gameListView != null) {
			gameListView.release();
		}
		
		// Each observer is unregistered and its field cleared, because both were created only if
		// initViews ran.
		if (warningMonitor != null) {
			warningMonitor.unregister(this);
			warningMonitor = null;
		}
		
		if (downloadMonitor != null) {
			downloadMonitor.unregister(this);
			downloadMonitor = null;
		}
	}
}
