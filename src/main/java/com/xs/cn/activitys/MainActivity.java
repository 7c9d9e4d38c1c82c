package com.xs.cn.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;

import com.dorvalio.readnovel.base.AbstractBaseSlidingActivity;
import com.dorvalio.readnovel.common.MainTabFragEnum;
import com.dorvalio.readnovel.db.orm.dao.impl.VersionShowDao;
import com.dorvalio.readnovel.db.orm.dao.impl.VersionShowDao.VersionShowEnum;
import com.dorvalio.readnovel.fragment.GuideFragment;
import com.dorvalio.readnovel.utils.EnterBookContent;
import com.xs.webad.R;

/**
 * 主界面：底部标签切换书架、书城、搜索、个人中心；int型extra "id" 指定打开的标签。
 */
public class MainActivity extends AbstractBaseSlidingActivity implements OnClickListener {

	private ViewPager viewPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// 右滑不关闭主界面
		setCloseCustomTouchEvent(true);

		viewPager = (ViewPager) findViewById(R.id.main_viewpager);
		for (MainTabFragEnum tab : MainTabFragEnum.values()) {
			tab.newFrag();
			findViewById(tab.getTabId()).setOnClickListener(this);
		}
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return MainTabFragEnum.values()[position].getFrag();
			}

			@Override
			public int getCount() {
				return MainTabFragEnum.values().length;
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				markTab(position);
			}
		});
		selectTab(getIntent().getIntExtra("id", R.id.main_bookshelf));
		if (savedInstanceState == null) {
			openLocalBook(getIntent());
			showGuide();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		selectTab(intent.getIntExtra("id", R.id.main_bookshelf));
		openLocalBook(intent);
	}

	/** 首次启动（本版本还没看过新手指南）时，新手指南全屏盖在标签页上；LocalBookTask 结束时移走它 */
	private void showGuide() {
		if (VersionShowDao.getInstance().needShow(VersionShowEnum.newbie_guide)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getSlidingMenu().setSlidingEnabled(false);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new GuideFragment())
					.commit();
		}
	}

	/** 打开本地 txt、umd 文件（ACTION_VIEW）：加入书架或找到书架上的这本书，进入阅读页 */
	private void openLocalBook(Intent intent) {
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
			viewPager.setCurrentItem(tab.getIndex(), false);
			markTab(tab.getIndex());
		}
	}

	private void markTab(int position) {
		for (MainTabFragEnum tab : MainTabFragEnum.values()) {
			findViewById(tab.getTabId()).setSelected(tab.getIndex() == position);
		}
	}

	public ViewPager getViewPager() {
		return viewPager;
	}
}
