/*
 * Runs a novel search screen: a text field suggests past searches from the local database and, as
 * the user types, up to ten-character book titles fetched on a background thread. Searching saves
 * the keyword to history and queues a SearchRunnable on EasyTask for page 1. More pages are queued
 * when the list is scrolled to its end. Every reply comes back to MyHandler on the main thread,
 * which shows, appends or rolls back pages. searchRunnable, currentpage and isAdd are the shared
 * state that ties requests to replies and keeps one page request in flight at a time.
 */
package com.xs.cn.activitys;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvalio.readnovel.adapters.NewbookAdapter;
import com.dorvalio.readnovel.base.AbstractBaseActivity;
import com.dorvalio.readnovel.beans.NewBook;
import com.dorvalio.readnovel.beans.SearchHistroyBean;
import com.dorvalio.readnovel.beans.SearchResult;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.db.DBAdapter;
import com.dorvalio.readnovel.task.FindUserTask;
import com.dorvalio.readnovel.threads.SearchRunnable;
import com.dorvalio.readnovel.utils.OffLineLogUtils;
import com.dorvalio.readnovel.view.AutoCompleteTextView;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.ViewUtils;
import com.xs.webad.R;
import com.xs.cn.http.HttpImpl;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SearchActivity extends AbstractBaseActivity implements OnClickListener{
	private static final int UPDATE_VIEW = 1001;
	private static final int CHANGE_INPUT = 1002;
	private static final int REFRESH_POP = 1003;
	/**
	 * Reply codes handled by MyHandler; each reply is expected to carry the SearchRunnable that
	 * made the request in msg.obj.
	 */
	public static final int  MSG_SEARCH_RESULT_PAGE_1 = 2101;
	public static final int  MSG_SEARCH_RESULT_PAGE_OTHER = 2102;
	public static final int  MSG_SEARCH_FAILED = 2103;
	private MyHandler mHandler = null;
	private Button searchBtn;
	private Button searchClearBtn;
	private ListView searchList;	//搜索结果
	private ProgressDialog mWaitDg = null;
	private NewbookAdapter adapter;
	/**
	 * Holds the books shown so far: page 1 replaces it, later pages are appended to its book list.
	 */
	private SearchResult searchResultList = null;
	private LinearLayout menu_search_ly_num;
	private LinearLayout menu_search_ly_lv;
	private TextView search_tv;
	/**
	 * Total number of matching books reported by the first page, shown in search_tv.
	 */
	private int searchTotalCount;
	private int currentpage = 1; //保存当前下拉查询的页面
	private LinearLayout searchLayout = null;
	private LinearLayout loadingLayout = null;
	/**
	 * True while a page request is queued and after a short page. It is reset when a page of at
	 * least 10 books arrives, or when a later page fails.
	 */
	private boolean isAdd = false;
	public static LinearLayout layout;
	public static boolean isBackFromNovel = false;
	/**
	 * The latest request queued; replies from any other SearchRunnable instance are ignored by
	 * MyHandler.
	 */
	private SearchRunnable searchRunnable;
	
	private AutoCompleteTextView search_edit;
	private RelativeLayout  ll_search;
	private DBAdapter dbAdapter;
	
	/**
	 * Suggestion strings handed to search_edit; rebuilt from histroyList by getData().
	 */
	private ArrayList<String> data; //历史记录
	private List<SearchHistroyBean> histroyList;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);
		
		OffLineLogUtils.writeUserActionRecord(",12|");
		dbAdapter = new DBAdapter(this);
		search_edit = (AutoCompleteTextView) findViewById(R.id.search_et);
		ll_search = (RelativeLayout)findViewById(R.id.mainlayout);
		layout = (LinearLayout)findViewById(R.id.linearLayout1);
		searchBtn = (Button)findViewById(R.id.search_im);
		searchList = (ListView)findViewById(R.id.search_listView);
		menu_search_ly_num = (LinearLayout)findViewById(R.id.menu_search_ly_num);
		menu_search_ly_lv = (LinearLayout)findViewById(R.id.menu_search_ly_lv);
		search_tv = (TextView)findViewById(R.id.search_tv);
		searchBtn.setOnClickListener(this);
		searchClearBtn = (Button)findViewById(R.id.search_clear);
		searchClearBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				search_edit.setText("");
			}
		});
		// The handler is created on the main thread, so its messages and delayed runnables run
		// there and may touch views.
		mHandler = new MyHandler();
		
		data = new ArrayList<String>();
		// getData() clears and refills the list in place, so dbAdapter must already exist at this
		// point.
		data = getData();
		if (histroyList.size() > 0) {
			for (int i=0; i<histroyList.size(); i++) {
				data.add(histroyList.get(i).getContent());
			}
		}
		
		
        search_edit.setFatherRelativeLayouyt(ll_search);
        // Posts CHANGE_INPUT so initData() sets the button label and loads history into the field
        // before any typing.
        mHandler.sendEmptyMessage(CHANGE_INPUT);
        search_edit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(final CharSequence text, int start, int before,
					int count) {
				if (!TextUtils.isEmpty(text)) {
					searchClearBtn.setVisibility(View.VISIBLE);
					search_edit.removeTheShowView();
					// Each non-empty change starts its own thread; the keyword is GBK-URL-encoded,
					// and if encoding throws, a null result is still posted and yields an empty
					// suggestion list.
					new Thread() {
						
						@Override
						public void run() {
							SearchResult result = null;
							try {
								result = HttpImpl.thinkSearchList(SearchActivity.this, URLEncoder.encode(text.toString().trim(), "gbk"), 1);
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							Message msg = new Message();
							msg.what = REFRESH_POP;
							msg.obj = result;
							mHandler.sendMessage(msg);
						}
					}.start(); 
				} else {
					searchClearBtn.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (TextUtils.isEmpty(s)) {
					// An empty field before the change means the button label may need to switch
					// from cancel to search.
					mHandler.sendEmptyMessage(CHANGE_INPUT);
				}
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit refreshes the button label and the history suggestions through
				// initData().
				mHandler.sendEmptyMessage(CHANGE_INPUT);
			}
		});
        
        
        
		// The footer is the empty loadingLayout; the spinner is only placed in it by
		// addLoadView().
		searchList.addFooterView(showLayout());
		
		searchList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions at or past the book count belong to the footer row, so taps on the
				// spinner do nothing.
				if(position<searchResultList.getBookList().size()){
					Intent it = new Intent();
					Bundle bundle = new Bundle();
					NewBook book = searchResultList.getBookList().get(position);
					bundle.putString("Articleid", book.getArticleid());
					bundle.putString("Sortname", book.getSortname());
					bundle.putString("source", "1");
					bundle.putString("keyWord", search_edit.getText()+"");
					it.putExtra("newbook", bundle);
					OffLineLogUtils.writeUserActionRecord(",1200-"+book.getArticleid()+"|");
					it.setClass(SearchActivity.this, Novel_sbxxy.class);
					// CLEAR_TOP reuses an existing detail screen in the task instead of stacking
					// another one.
					it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(it);	
				}
			}
		});
		searchList.setOnScrollListener(new OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {

				search_edit.removeTheShowView();
				// 上拉时根据listview的条目和itemsiable
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == view.getCount() - 1) {
					// getCount() includes the footer, so it is subtracted to compare loaded books
					// with the total. Example: 20 books plus 1 footer gives 21 - 1 = 20, and 20 <
					// 35 means another page is requested.
					if (searchResultList != null
							&& view.getCount() - searchList.getFooterViewsCount() < searchResultList.getBkcount()) {
						addLoadView();
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

		});
		// Waits 500 ms so the window exists before the soft keyboard is toggled open.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				setInputMethodState();
			}
		}, 500);
		
		
	}
	
	/**
	 * Rebuilds data from the search history table, with the rows in the reverse of the order the
	 * query returns them.
	 */
	private ArrayList<String> getData() {
		data.clear();
		histroyList = dbAdapter.querySearchHistroy();
		Collections.reverse(histroyList); 
		for (int i=0; i<histroyList.size(); i++) {
			data.add(histroyList.get(i).getContent());
		}
		return data;
	}
	
	/**
	 * The button reads cancel while the field is empty and search otherwise; onClick() chooses its
	 * action by comparing this label.
	 */
	private void initData() {
		if (TextUtils.isEmpty(search_edit.getText().toString())) {
			searchBtn.setText("取消");
		} else {
			searchBtn.setText("搜索");
		}
		
		data = getData();
		// 添加搜索历史记录
		// 设置数据
		search_edit.setMemoryData(data);
		
	}
	
	private void setEditTextEmpty() {
		if (!TextUtils.isEmpty(search_edit.getText().toString().trim())) {
			search_edit.setText("");
		}
	}
	
	/**
	 * 设置输入法为隐藏状态
	 */
	private void setInputMethodStateHide() {
		// Hides the keyboard only when the window's soft input mode is unspecified; it uses the
		// token of the focused view's window.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		if (getWindow().getAttributes().softInputMode ==  
			WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED) { 
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * 设置输入法状态
	 */
	private void setInputMethodState() {
		// Toggles the keyboard open or closed, again only when the soft input mode is unspecified.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		if (getWindow().getAttributes().softInputMode ==  
			WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED) { 
			imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	private void doSearch() {
		OffLineLogUtils.writeUserActionRecord(",1201|");
		// The dialog is shown before the empty check. An empty keyword closes it and the activity
		// instead.
		mWaitDg = ViewUtils.progressLoading(SearchActivity.this, "正在加载数据,请稍候...", true, null);
		mWaitDg.show();
		// A new search always starts from page 1, so an earlier scroll position's page count is
		// discarded.
		currentpage = 1;
		final String searchContent = search_edit.getText().toString().trim();
		if (TextUtils.isEmpty(searchContent)) {
			mWaitDg.dismiss();
			finish();
		} else {
			search_edit.removeTheShowView();
			// The history row is written inside the user-lookup callback; without a user or uid it
			// is stored under "-1", with a yyyy-MM-dd HH:mm:ss timestamp.
			UserHelper.getInstance().getUser(this, new FindUserTask.FindUserListener() {
				@Override
				public void callback(User u, String msg) {
					String uid = "-1";
					if (u != null && !TextUtils.isEmpty(u.getUid())) {
						uid = u.getUid();
					}
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
					SearchHistroyBean searchHistory = new SearchHistroyBean();
					searchHistory.setContent(searchContent);
					searchHistory.setTime(format.format(new Date()));
					searchHistory.setUid(uid);
					dbAdapter.addSearchResult(searchHistory);
				}
			});
			if (!TextUtils.isEmpty(search_edit.getText().toString().trim())) {
				searchRunnable =new SearchRunnable(SearchActivity.this,mHandler,search_edit.getText().toString(),currentpage);
				EasyTask.addTask(searchRunnable);
				// Blocks addLoadView() until the page 1 reply decides whether more pages may
				// follow.
				isAdd = true;
			}
			
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// Closes the suggestion popup before the default back handling runs.
			search_edit.removeTheShowView();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	class MyHandler extends Handler{

		@Override
		public void handleMessage(final Message msg) {
			
			switch(msg.what){
				case UPDATE_VIEW:
					break;
				case CHANGE_INPUT:
					initData();
					break;
				case REFRESH_POP: {
					// A null result or empty book list still refreshes the popup, with an empty
					// list.
					SearchResult searchResult = (SearchResult)msg.obj;
					ArrayList<String> list = new ArrayList<String>();
					
					if (searchResult != null) {
						ArrayList<NewBook> bookList = searchResult.getBookList();
						if (bookList != null && bookList.size() != 0) {
							for (int i=0; i<bookList.size(); i++) {
								String title = bookList.get(i).getTitle();
								// Titles longer than 10 characters are cut to their first 10.
								if (title.length() > 10) {
									title = title.substring(0,  10);
								}
								list.add(title);
							}
						}
					}
					
					search_edit.refreshPop(list);
					break;
				}
				
				
				case MSG_SEARCH_RESULT_PAGE_1:{
					// A reply to a request that a later search or onResume replaced is dropped.
					if (msg.obj != searchRunnable) break;
					if(mWaitDg != null && mWaitDg.isShowing())
						mWaitDg.dismiss();
					
					setInputMethodStateHide();
					//列表操作...
					searchResultList = searchRunnable.list;
					menu_search_ly_lv.setVisibility(LinearLayout.VISIBLE);
					menu_search_ly_num.setVisibility(LinearLayout.VISIBLE);
					// A full page of 10 or more books clears isAdd so scrolling can load page 2; a
					// shorter page leaves isAdd true, which stops paging for this keyword.
					if(searchResultList.getBookList()!=null && searchResultList.getBookList().size() >= 10){
						loadingLayout.removeAllViews();
						isAdd = false;
					}
					else{
						loadingLayout.removeAllViews();
					}
					
					// With no matches the list still shows the books returned, under a smaller
					// notice suggesting other keywords instead of the count.
					if(!searchRunnable.list.isNoResult())
					{
						search_tv.setTextSize(15);
						searchTotalCount = searchResultList.getBkcount();
						search_tv.setText("(搜索到"+searchTotalCount+"部作品)");
					}
					else
					{
						search_tv.setTextSize(12);
						search_tv.setText("   没有搜索到符合条件的小说，请尝试其他关键字搜索。\n    推荐您阅读以下与搜索关键字类型相同的经典小说。");
					}
					// A new adapter is built for each first page, so results of an earlier keyword
					// are dropped.
					adapter = new NewbookAdapter(SearchActivity.this, searchResultList.getBookList());
					searchList.setAdapter(adapter);
					break;
				}
				case MSG_SEARCH_RESULT_PAGE_OTHER:{
					if (msg.obj != searchRunnable) break;
					if(mWaitDg != null && mWaitDg.isShowing())
						mWaitDg.dismiss();
					
					// Example: page 2 brings 10 books, isAdd becomes false and the next scroll to
					// the end asks for page 3; if page 3 brings 4 books, isAdd stays true and
					// paging ends.
					if(searchRunnable.list.getBookList()!=null){
						//列表操作...
						
						searchResultList.getBookList().addAll(searchRunnable.list.getBookList());
						if(searchRunnable.list.getBookList().size()<10){
							loadingLayout.removeAllViews();
						} else {
							loadingLayout.removeAllViews();
							isAdd = false;
						}
					
						// Redraws the list after the page has been appended to searchResultList's
						// book list.
						adapter.notifyDataSetChanged();
					} else {
						// Nothing came: the next scroll to the end asks for this page again.
						loadingLayout.removeAllViews();
						currentpage--;
						isAdd = false;
					}
					
					break;
				}
				case MSG_SEARCH_FAILED:{
					if (msg.obj != searchRunnable) break;
					if(mWaitDg != null && mWaitDg.isShowing())
						mWaitDg.dismiss();
					// A failure on page 1 keeps currentpage at 1 and isAdd true, so scrolling asks
					// for nothing until a new search or onResume.
					loadingLayout.removeAllViews();
					// A later page that failed is asked for again on the next scroll to the end.
					if (currentpage > 1) {
						currentpage--;
						isAdd = false;
					}
					break;
				}
			}
			super.handleMessage(msg);
		}
		
	}
	/**
	 * Builds the spinner row and an empty container for it, and returns the container for use as
	 * the list footer.
	 */
	public LinearLayout showLayout() {
		// The spinner row. It is kept here and moved into loadingLayout by addLoadView().
		searchLayout =  new LinearLayout(this);
		searchLayout.setOrientation(LinearLayout.HORIZONTAL);
		ProgressBar pb = new ProgressBar(this);
		pb.setPadding(0, 0, 15, 0);
		searchLayout.addView(pb, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		TextView tv = new TextView(this);
		tv.setText("加载中...");
		tv.setGravity(Gravity.CENTER_VERTICAL);
		searchLayout.addView(tv, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		searchLayout.setGravity(Gravity.CENTER);
		loadingLayout = new LinearLayout(this);
		loadingLayout.setGravity(Gravity.CENTER);
		
		return loadingLayout;
	}
	/**
	 * Runs at most one page request at a time: while isAdd is true, further scrolls to the end are
	 * ignored. currentpage is raised before the request, and MyHandler lowers it again if that
	 * page fails or comes back empty.
	 */
	public void addLoadView() {
		//判断标识 是否为true 如果为true 就是不添加，停止添加
		if (!isAdd) {
			loadingLayout.removeAllViews();
			loadingLayout.addView(searchLayout, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			currentpage++;
			if (!TextUtils.isEmpty(search_edit.getText().toString().trim())) {
				searchRunnable =new SearchRunnable(SearchActivity.this,mHandler,search_edit.getText().toString(),currentpage);
				EasyTask.addTask(searchRunnable);
				isAdd = true;		
			}
		}
		
	}
	
	

	
	@Override
	protected void onStop() {
		super.onStop();
		// Closes the suggestion popup whenever the screen stops being visible.
		search_edit.removeTheShowView();
	}
	
	
	
	/**
	 * 页面恢复时重新搜索第一页
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// On return to the screen with a keyword present, page 1 is reloaded without the wait
		// dialog, unless isBackFromNovel is set; replacing searchRunnable makes any older pending
		// reply be dropped.
		if (!TextUtils.isEmpty(search_edit.getText().toString().trim())) {
			if (!isBackFromNovel) {
				currentpage = 1;
				searchRunnable =new SearchRunnable(SearchActivity.this,mHandler,search_edit.getText().toString(),currentpage);
				EasyTask.addTask(searchRunnable);
				isAdd = true;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.search_im: {
				if ("搜索".equals(searchBtn.getText().toString())) {
					doSearch();
				} else {
					// Cancel hides the keyboard first and closes the screen 300 ms later.
					setInputMethodStateHide();
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							finish();
						}
					}, 300);
					
				}
				break;
			}
		}
	}

}
