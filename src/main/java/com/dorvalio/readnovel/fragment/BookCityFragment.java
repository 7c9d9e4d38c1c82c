/*
 * Shows the book-city screen: a row of up to eight tabs over a ViewPager with one pull-to-refresh
 * web view per tab. initToServerTask gets the tab list, either from a cached title string or as
 * JSON fetched from the store endpoint, and stores each entry as the title, a newline, then the
 * url, keyed by position. onPostExecute then builds the tabs, the underline positions and the
 * pager, in that order. load() opens the current tab's URL at most once, as tracked by hasLoad,
 * and otherwise falls back to the offline layout or a refetch. Setup starts the first time the tab
 * becomes visible, or in onActivityCreated when isClick is set.
 */
package com.dorvalio.readnovel.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalio.readnovel.base.BaseFragment;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.beans.WebView;
import com.dorvalio.readnovel.common.JavaScript;
import com.dorvalio.readnovel.common.LocalStore;
import com.dorvalio.readnovel.common.PhoneInfo;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.common.ViewHelpProvider;
import com.dorvalio.readnovel.db.orm.dao.impl.VersionShowDao;
import com.dorvalio.readnovel.task.FindUserTask;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.dorvalio.readnovel.utils.OffLineLogUtils;
import com.dorvalio.readnovel.view.PullRefreshWebView;
import com.readnovel.base.common.NetType;
import com.readnovel.base.http.HttpHelper;
import com.readnovel.base.util.LogUtils;
import com.readnovel.base.util.NetUtils;
import com.readnovel.base.util.ViewUtils;
import com.readnovel.singlebook.DataCallBack;
import com.xs.webad.R;
import com.xs.cn.activitys.SearchActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookCityFragment extends BaseFragment {
	
	
	/**
	 * Index of the selected tab, and the key into maps, webViewCache and hasLoad; the web views'
	 * error callback also reads it.
	 */
	private  int currIndex  = 0;
	
	private List<TextView> textViews;
	
	private ViewPager mPager;
	/**
	 * Tab entries by position, each holding a title and a url split by the first newline; the
	 * whole map is replaced by initToServerTask's result.
	 */
	private HashMap<Integer, String> maps;
	private ProgressDialog pd;
	/**
	 * One web view per tab index, all built up front in InitViewPager and handed out by
	 * pagerAdapter.
	 */
	private Map<Integer, PullRefreshWebView> webViewCache;
	
	private WebView mWebView;
	private RelativeLayout network_unvaliable_layout;
	private PopupWindow viewHelp;
	
	public static boolean isCache = false;
	private boolean mHasLoadedOnce = false;
	public static boolean hasExit = false;
	/**
	 * When set before the activity is created, onActivityCreated runs init straight away instead
	 * of waiting for setUserVisibleHint, then clears the flag.
	 */
	public static boolean isClick = false;
	private ImageView iv_tab_search;
	private LinearLayout ivBottomLine;
	/**
	 * X offset of the underline for each tab, filled by InitWidth and read by onPageSelected.
	 */
	private int[] position;
	/**
	 * Whether each tab's URL has already been requested; a load error sets it back to false so the
	 * next load retries.
	 */
	private List<Boolean> hasLoad;
	
	/**
	 * Binds the first maps.size() tab views from ids, shows them and labels each with the text
	 * before the newline. Every hasLoad flag starts at false.
	 */
	private void InitTextView() {
		textViews = new ArrayList<TextView>();
		hasLoad = new ArrayList<Boolean>();
		int[] ids = {R.id.tv_tab_one,R.id.tv_tab_two,R.id.tv_tab_three,R.id.tv_tab_four,R.id.tv_tab_five,
					 R.id.tv_tab_six,R.id.tv_tab_seven,R.id.tv_tab_eight};
		mPager = (ViewPager) getActivity().findViewById(R.id.vPager);
		for (int i = 0; i < maps.size(); i++) {
			 textViews.add((TextView) getActivity().findViewById(ids[i]));
			 textViews.get(i).setVisibility(View.VISIBLE);
			 textViews.get(i).setText(maps.get(i).split("\n")[0]);
			 textViews.get(i).setOnClickListener(new MyOnClickListener(i));
			 hasLoad.add(false);
		}
	}
	
	/**
	 * The listener is attached after setCurrentItem, so onPageSelected is called by hand for the
	 * first page. That call already loads the tab and marks it, so the load() that follows only
	 * re-shows it.
	 */
	private void InitViewPager() {
		webViewCache = new HashMap<Integer, PullRefreshWebView>();
		for (int i = 0; i < maps.size(); i++) {
			webViewCache.put(i, initWebView());
		}
		mPager.setAdapter(pagerAdapter);
		mPager.setCurrentItem(currIndex);
		MyOnPageChangeListener listener = new MyOnPageChangeListener();
		mPager.setOnPageChangeListener(listener);
		listener.onPageSelected(currIndex);
		load();
	}
	
	/**
	 * Splits the screen width into max(tabs, 3) + 2 equal slots and centres tab i's underline in
	 * slot i + 1. For example, width 1080 with 4 tabs gives slots of 1080 / 6 = 180; a 60-pixel
	 * line gives offset 60 and positions 240, 420, 600 and 780.
	 */
	private void InitWidth(){
		ivBottomLine = (LinearLayout)getActivity().findViewById(R.id.iv_bottom_line);
		ivBottomLine.setVisibility(View.VISIBLE);
	    int lineWidth = ivBottomLine.getLayoutParams().width;
	    DisplayMetrics dm = new DisplayMetrics();
	    this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int windowWidth = dm.widthPixels;
	    int lineRangeWidth = windowWidth / (Math.max(maps.size(), 3) + 2);
	    int offset = (lineRangeWidth - lineWidth) / 2;
	    position = new int[maps.size()];
	    for(int i = 0; i < maps.size() ; i ++){
	    	position[i] = lineRangeWidth * (i + 1) + offset;
	    }
	}
	
	/**
	 * Every web view shares the fragment's progress dialog and exposes JavaScript under the name
	 * xs. On a receive error it shows the offline layout and clears hasLoad for whichever tab is
	 * current when the error arrives.
	 */
	private PullRefreshWebView initWebView() {
		PullRefreshWebView pullRefreshWebView = new PullRefreshWebView(getActivity());
		WebView mWebView = pullRefreshWebView.getRefreshableView();
		mWebView.setProgressDialog(pd);
		mWebView.addJavascriptInterface(JavaScript.newInstance(getActivity(), mWebView), "xs");
		// 没网
		mWebView.setonReceiveErrorCallBack(new DataCallBack() {
			@Override
			public void callBack(Object result) {
				network_unvaliable_layout.setVisibility(View.VISIBLE);
				hasLoad.set(currIndex, false);
			}
		});
		return pullRefreshWebView;
	}
	
	public WebView getmWebView() {
		return mWebView;
	}

	/**
	 * Wires the search and retry buttons and starts the tab fetch; retry goes through load, which
	 * decides between loading the tab and fetching again.
	 */
	public void init() {
		
		network_unvaliable_layout = (RelativeLayout) getActivity().findViewById(R.id.citybook_network_unvaliable);
		
		iv_tab_search = (ImageView) getActivity().findViewById(R.id.iv_tab_search);
		iv_tab_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				OffLineLogUtils.writeUserActionRecord(",3|");
				Intent intent = new Intent(getActivity(),SearchActivity.class);
				startActivity(intent);
			}
		});
		
		getActivity().findViewById(R.id.bc_retry).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				load();
			}
		});
		
		new initToServerTask().execute();
	}
	
	
	
	/**
	 * There are three cases. Offline with no tabs shows the offline layout. With tabs, it hides
	 * that layout and requests the current tab's URL, the text after the first newline, only if
	 * that tab is not loaded yet. Anything else, such as being online with no tabs, reruns
	 * initToServerTask.
	 */
	public void load() {
		if(NetType.TYPE_NONE.equals(NetUtils.checkNet()) && maps.size() <= 0) {
			network_unvaliable_layout.setVisibility(View.VISIBLE);
			return;
		} else if(maps.size() > 0  && getActivity() != null) {
			network_unvaliable_layout.setVisibility(View.GONE);
			mWebView = webViewCache.get(currIndex).getRefreshableView();
			mWebView.setShowProcessDialog(true);
			if (!hasLoad.get(currIndex)) {
				String url = maps.get(currIndex).substring(maps.get(currIndex).indexOf("\n")+1);
				mWebView.loadUrl(url);
				hasLoad.set(currIndex, true);
			}
		}else {
			new initToServerTask().execute();
		}
	}
	
	/**
	 * init runs only the first time the fragment is visible and turning visible to the user. Every
	 * call while it is visible also looks up the user, and shows the book-info help overlay if a
	 * user is found and no help popup is showing.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (isVisible()) {
			if (isVisibleToUser && !mHasLoadedOnce) {
				init();
				mHasLoadedOnce = true;
			} 
			if (getActivity() != null) {
				UserHelper.getInstance().getUser(getActivity(),
						new FindUserTask.FindUserListener() {
							@Override
							public void callback(User u, String message) {
								// The lookup can finish after the fragment has detached, so the
								// activity is checked again here.
								if (getActivity() == null) {
									return;
								}
								if (u != null
										&& (viewHelp == null || !viewHelp
												.isShowing())) {
									viewHelp = ViewHelpProvider
											.getInstance()
											.handle(getActivity(),
													VersionShowDao.VersionShowEnum.view_help_book_info,
													R.layout.view_help_book_info);
								}
							}
						});
			}
		} 
		super.setUserVisibleHint(isVisibleToUser);
	}

	class initToServerTask extends AsyncTask<Object, Object, HashMap<Integer, String>> {
		
		/**
		 * Carries the cached JSON text from onPreExecute into doInBackground; when it is empty,
		 * the text is fetched from the network.
		 */
		private String result;

		@Override
		protected HashMap<Integer, String> doInBackground(Object... params) {
			// A new local map that reaches the field only through onPostExecute on the UI thread.
			HashMap<Integer, String> maps = new HashMap<Integer, String>();
			try {
				String IMEI = "000000000000000";
				if (getActivity() != null) {
					String apptype = getActivity().getResources().getString(R.string.apptype);
					String channel = getActivity().getResources().getString(R.string.channel);
					PhoneInfo phoneInfo = new PhoneInfo(getActivity());
					int verCode = phoneInfo.getCurrentVersion();
					if (phoneInfo!=null&&phoneInfo.getImei() != null)
						IMEI = phoneInfo.getImei();
					String base_url = "http://opendata.example/web/store.php"
							+"?a=index_bar"
							+"&ct="+ "android"
							+"&srcid="+ channel
							+"&v="+ verCode
							+"&pt="+ apptype
							+"&imei="+ IMEI
							+"&newstyle=1";
					base_url += CommonUtils.getPublicArgs(getActivity());
					// The network is used only when no valid cached text was found. A literal
					// "null" body counts as nothing, and a non-empty body is stored for later
					// runs.
					if (TextUtils.isEmpty(result) && !NetType.TYPE_NONE.equals(NetUtils.checkNet())) {
						result = HttpHelper.get(base_url, null);
						if ("null".equals(result)) {
							result = null;
						}
						if (!TextUtils.isEmpty(result)) {
							LocalStore.setBookCityTitle(getActivity(), result);
						}
					}
					// Each element of data becomes one entry keyed by its array index. Errors are
					// caught below, so a partial or empty map can still be returned.
					if (!TextUtils.isEmpty(result)) {
						JSONObject object = new JSONObject(result);
						JSONArray array = object.optJSONArray("data");
						maps.clear();
						for(int i = 0 ; i < array.length() ; i ++) {
							JSONObject obj = array.getJSONObject(i);
							maps.put(i, obj.getString("title")+"\n"+obj.getString("url"));
						}
					}
				}
			} catch (Throwable e) {
				LogUtils.error(e.getMessage(), e);
			}
			return maps;
		}

		@Override
		protected void onPostExecute(HashMap<Integer, String> map_result) {
			// An empty result or a detached activity cancels the progress dialog and shows the
			// offline layout. Otherwise the three init steps run in this order because
			// InitViewPager's first onPageSelected reads the textViews and position that the first
			// two set up.
			maps = map_result;
			if (maps.size() <= 0 || getActivity() == null) {
				if (pd != null&&pd.isShowing()) {
					pd.cancel();
				}
				try {
					network_unvaliable_layout.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				InitTextView();
				InitWidth();
				InitViewPager();
			}
			
		}

		@Override
		protected void onPreExecute() {
			if (getActivity() != null) {
				// A non-empty cached title lets doInBackground skip the network; the loading
				// dialog appears only when there is no cached title.
				result = LocalStore.getValidBookCityTitle(getActivity());
				if (TextUtils.isEmpty(result)) {
					pd = ViewUtils.progressLoading(getActivity());
				}
			}
		}

	}
	
	/**
	 * Tapping a tab only moves the pager; the selection effects come from MyOnPageChangeListener.
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private int index = 0;
		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			mPager.setCurrentItem(index);
		}
	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int index) {
			// The animation starts from the old tab's position, so currIndex is updated only after
			// it is built. fillAfter keeps the underline resting under the new tab.
			TranslateAnimation animation = new TranslateAnimation(position[currIndex], position[index], 0, 0);
			currIndex = index;
			animation.setFillAfter(true);
			animation.setDuration(300);
			ivBottomLine.startAnimation(animation);
			for(int i = 0;i < textViews.size();i ++) {  
	            if(i == index){  
	            	textViews.get(i).setTextSize(22);
	            }else{  
	            	textViews.get(i).setTextSize(19);
	            }  
	        } 
			load();
			// Concatenation runs left to right after the leading comma, so tab 2 logs ",302|" and
			// sets the tag to "302".
			OffLineLogUtils.writeUserActionRecord(","+30+currIndex+"|"); 
			OffLineLogUtils.cur_tag_bookcity = 30+"" +currIndex;
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}
		
	}
	
	/**
	 * Pages are the cached web views themselves, added and removed by position, so
	 * isViewFromObject compares identity. No pager state is saved or restored.
	 */
	PagerAdapter pagerAdapter = new PagerAdapter() {
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(webViewCache.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return webViewCache.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(webViewCache.get(position), 0);
			return webViewCache.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	};
	
	public void makeToast(String message) {
		if (getActivity() != null) {
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.book_city_layout, container, false);
	}

	/**
	 * This path also needs a network connection before it shows the help overlay, which the
	 * user-lookup path in setUserVisibleHint does not.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (isClick) {
			init();
			mHasLoadedOnce = true;
			if (getActivity()!=null&&!NetType.TYPE_NONE.equals(NetUtils.checkNet()) && (viewHelp==null||!viewHelp.isShowing())) {
				viewHelp = ViewHelpProvider.getInstance().handle(getActivity(), VersionShowDao.VersionShowEnum.view_help_book_info, R.layout.view_help_book_info);
			}
			isClick = false;
		}
		
		
	}
	
}
