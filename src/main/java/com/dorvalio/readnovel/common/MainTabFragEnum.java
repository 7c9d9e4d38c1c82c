/*
 * Lists the main screen's four tabs in ViewPager order. Each tab maps a bottom-button id to a
 * fragment class and remembers the single fragment last created for it.
 */
package com.dorvalio.readnovel.common;

import android.support.v4.app.Fragment;

import com.dorvalio.readnovel.fragment.BookShelfFragment;
import com.dorvalio.readnovel.fragment.BookCityFragment;
import com.dorvalio.readnovel.fragment.MenuSearch;
import com.dorvalio.readnovel.fragment.PersonCenterFragment;
import com.xs.webad.R;

/**
 * 主界面的标签页：顺序即ViewPager中的位置，tabId为底部标签按钮的id。
 */
public enum MainTabFragEnum {
	bookshelf(R.id.main_bookshelf, BookShelfFragment.class),
	bookcity(R.id.main_bookcity, BookCityFragment.class),
	booksearch(R.id.main_booksearch, MenuSearch.class),
	person(R.id.main_usercenter, PersonCenterFragment.class);

	private final int tabId;
	private final Class<? extends Fragment> fragClass;
	/**
	 * This field is per enum constant and therefore process-wide, so it outlives the activity. It
	 * holds the latest newFrag() result and is null before the first call.
	 */
	private Fragment frag;

	MainTabFragEnum(int tabId, Class<? extends Fragment> fragClass) {
		this.tabId = tabId;
		this.fragClass = fragClass;
	}

	public int getIndex() {
		return ordinal();
	}

	public int getTabId() {
		return tabId;
	}

	/** 当前主界面中的该页 */
	public Fragment getFrag() {
		return frag;
	}

	/** 主界面创建时为每一页新建Fragment */
	public Fragment newFrag() {
		try {
			// Requires a public no-argument constructor; any reflection failure is rethrown as
			// IllegalStateException.
			frag = fragClass.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return frag;
	}

	public static MainTabFragEnum byTabId(int tabId) {
		for (MainTabFragEnum tab : values()) {
			if (tab.tabId == tabId) {
				return tab;
			}
		}
		// Returns null for an id that belongs to no tab.
		return null;
	}
}
