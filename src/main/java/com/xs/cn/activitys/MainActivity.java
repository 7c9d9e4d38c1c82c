/*
 * Runs the app's main screen: a ViewPager with one fragment per MainTabFragEnum value, plus a row
 * of tab buttons kept in step with it. The tab to open comes from the int extra "id", both at
 * launch and in onNewIntent. An ACTION_VIEW intent with a data URI is passed to the reader as a
 * local book. onCreate also builds the sliding settings menu and covers the screen with a splash
 * image for SPLASH_TIME while DownSplashTask runs. It starts NoticeCheckTask, whose result reaches
 * noticeHandler, and on a fresh start may lay the newbie guide over everything.
 */
package com.xs.cn.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorvalio.readnovel.base.AbstractBaseSlidingActivity;
import com.dorvalio.readnovel.beans.NotificationBean;
import com.dorvalio.readnovel.common.MainTabFragEnum;
import com.dorvalio.readnovel.db.orm.dao.impl.VersionShowDao;
import com.dorvalio.readnovel.db.orm.dao.impl.VersionShowDao.VersionShowEnum;
import com.dorvalio.readnovel.fragment.GuideFragment;
import com.dorvalio.readnovel.fragment.BookCityFragment;
import com.dorvalio.readnovel.fragment.MenuSearch;
import com.dorvalio.readnovel.fragment.PersonCenterFragment;
import com.dorvalio.readnovel.task.AdvertisementTask;
import com.dorvalio.readnovel.task.DownSplashTask;
import com.dorvalio.readnovel.task.NoticeCheckTask;
import com.dorvalio.readnovel.utils.EnterBookContent;
import com.readnovel.base.util.DateUtils;
import com.readnovel.base.util.StringUtils;
import com.readnovel.base.util.ViewUtils;
import com.xs.webad.R;

/**
 * 主界面：底部标签切换书架、书城、搜索、个人中心；int型extra "id" 指定打开的标签。
 */
public class MainActivity extends AbstractBaseSlidingActivity implements OnClickListener {

	/**
	 * Set once in onCreate; selectTab, markTab and getViewPager all depend on it, so they must not
	 * run before setContentView and this lookup.
	 */
	private ViewPager viewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// 右滑不关闭主界面
		setCloseCustomTouchEvent(true);

		viewPager = (ViewPager) findViewById(R.id.main_viewpager);
		// Every fragment is built here, before the adapter is set, because getItem below only
		// returns tab.getFrag() and never creates one. Each tab button's click goes through
		// onClick to selectTab.
		for (MainTabFragEnum tab : MainTabFragEnum.values()) {
			tab.newFrag();
			findViewById(tab.getTabId()).setOnClickListener(this);
		}
		// 各页只在第一次显示时加载（书城、搜索），离开后不销毁，回来时内容还在
		viewPager.setOffscreenPageLimit(MainTabFragEnum.values().length - 1);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// getItem indexes values() by position, while selectTab and markTab use
				// tab.getIndex(). Each tab's getIndex() must therefore equal its position in
				// values().
				return MainTabFragEnum.values()[position].getFrag();
			}

			@Override
			public int getCount() {
				return MainTabFragEnum.values().length;
			}
		});
		// A swipe changes the page without passing through selectTab, so this path only updates
		// button highlighting and never raises the fragments' isClick flags.
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				markTab(position);
			}
		});
		// With no "id" extra the bookshelf tab opens. If byTabId returns null for the given id,
		// the pager stays where it is.
		selectTab(getIntent().getIntExtra("id", R.id.main_bookshelf));
		initMenuSplashNotice();
		// Only on a fresh start. After a recreation the same launch intent would otherwise reopen
		// the local book and add a second guide fragment on top of the one the fragment manager
		// restores.
		if (savedInstanceState == null) {
			openLocalBook(getIntent());
			showGuide();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent() calls return this intent, not the launch intent.
		setIntent(intent);
		selectTab(intent.getIntExtra("id", R.id.main_bookshelf));
		openLocalBook(intent);
	}

	/** 首次启动（本版本还没看过新手指南）时，新手指南全屏盖在标签页上；LocalBookTask 结束时移走它 */
	private void showGuide() {
		if (VersionShowDao.getInstance().needShow(VersionShowEnum.newbie_guide)) {
			// Fullscreen and a disabled sliding menu keep the status bar and the menu swipe from
			// showing through while the guide covers android.R.id.content.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getSlidingMenu().setSlidingEnabled(false);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new GuideFragment())
					.commit();
		}
	}

	/** 打开本地 txt、umd 文件（ACTION_VIEW）：加入书架或找到书架上的这本书，进入阅读页 */
	private void openLocalBook(Intent intent) {
		// Other actions, or a missing data URI, are ignored. Only the URI's path is passed on,
		// tagged "localimport".
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			EnterBookContent.JumpToReadPagerByPath(this, intent.getData().getPath(), true, false,
					"localimport");
		}
	}

	@Override
	public void onClick(View v) {
		selectTab(v.getId());
	}

	/** 按标签按钮的id选中标签；排行榜没有自己的页面，显示书城 */
	private void selectTab(int tabId) {
		if (tabId == R.id.main_paihang) {
			tabId = R.id.main_bookcity;
		}
		MainTabFragEnum tab = MainTabFragEnum.byTabId(tabId);
		if (tab != null) {
			// 该页第一次建立时在onActivityCreated中直接加载（建立前收到的可见提示不加载）
			if (tab == MainTabFragEnum.bookcity) {
				// The static isClick flag is raised on this path only, before the switch. Swipes
				// handled by onPageSelected never set it.
				BookCityFragment.isClick = true;
			} else if (tab == MainTabFragEnum.booksearch) {
				MenuSearch.isClick = true;
			} else if (tab == MainTabFragEnum.person) {
				PersonCenterFragment.isClick = true;
			}
			// The jump is made without smooth scrolling. markTab is also called directly because
			// ViewPager does not fire onPageSelected when the page is already current.
			viewPager.setCurrentItem(tab.getIndex(), false);
			markTab(tab.getIndex());
		}
	}

	/**
	 * Marks only the button whose tab index equals position and clears all others, so exactly one
	 * button is selected for a valid position.
	 */
	private void markTab(int position) {
		for (MainTabFragEnum tab : MainTabFragEnum.values()) {
			findViewById(tab.getTabId()).setSelected(tab.getIndex() == position);
		}
	}

	public ViewPager getViewPager() {
		return viewPager;
	}

	// ---- 侧滑菜单（设置）、启动图、启动公告 ----

	private static final String SPLASH_URL = "http://opendata.example/web/user.php?a=splash&v=%s&ct=%s&srcid=%s&pt=%s";
	/** 启动图显示的时间 */
	private static final long SPLASH_TIME = 3 * DateUtils.SECOND;

	/** NoticeCheckTask 查到公告后发来 3：有网页的打开网页，否则显示公告内容 */
	private final Handler noticeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only what 3 is handled, and its obj must be a NotificationBean. Messages that arrive
			// after finish() are dropped, so no dialog opens on a closing activity.
			if (msg.what == 3 && !isFinishing()) {
				NotificationBean notice = (NotificationBean) msg.obj;
				if (StringUtils.isNotBlank(notice.getUrl())) {
					AdvertisementTask.createDialog(MainActivity.this, notice.getUrl());
				} else {
					ViewUtils.showDialog(MainActivity.this, notice.getTitle(), notice.getContent(), null);
				}
			}
		}
	};

	private void initMenuSplashNotice() {
		// The menu layout must be set as the behind view before bindMenuItem looks up its items
		// with findViewById.
		setBehindContentView(R.layout.main_menu);
		bindMenuItem(R.id.menu_mysubvip, MySubVipActivity.class);
		bindMenuItem(R.id.menu_myfence, MySubFenceActivity.class);
		bindMenuItem(R.id.menu_mydiscount, MySubDiscountActivity.class);
		bindMenuItem(R.id.menu_dashang, UserCenterDashang.class);

		// The splash view is added over the whole content at MATCH_PARENT, starting with the
		// bundled welcome drawable. The same view is handed to DownSplashTask along with
		// SPLASH_URL.
		final ImageView splash = new ImageView(this);
		splash.setId(R.id.main_splash);
		splash.setScaleType(ImageView.ScaleType.FIT_XY);
		splash.setImageResource(R.drawable.welcome);
		addContentView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		new DownSplashTask(this, SPLASH_URL, splash).execute();
		// The hide is scheduled from onCreate, so it happens SPLASH_TIME after start whether or
		// not DownSplashTask has finished. The view is made GONE, not removed.
		splash.postDelayed(new Runnable() {
			@Override
			public void run() {
				splash.setVisibility(View.GONE);
			}
		}, SPLASH_TIME);

		new NoticeCheckTask(this, noticeHandler).execute();
	}

	private void bindMenuItem(int id, final Class<?> page) {
		findViewById(id).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu is closed first, so returning from the started page shows the main
				// content rather than the open menu.
				getSlidingMenu().showContent();
				startActivity(new Intent(MainActivity.this, page));
			}
		});
	}
}
