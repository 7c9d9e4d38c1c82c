/*
 * Shows the current user's bookshelf, using "-1" for guests. BookShelfInitTask receives this
 * fragment once the activity exists. dbAdapter and tb arrive through their setters, and reload
 * does nothing until dbAdapter is set. setAdapter binds ListViewNewAdapt, whose data observer
 * keeps the title count and the empty hint in step with list. rdlist holds the last-read records
 * that openBook matches by article id. Background work reports back through handler, and onDestroy
 * raises finish.
 */
package com.dorvalio.readnovel.fragment;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalio.readnovel.adapters.ListViewNewAdapt;
import com.dorvalio.readnovel.base.BaseFragment;
import com.dorvalio.readnovel.beans.BFBook;
import com.dorvalio.readnovel.beans.RDBook;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.LocalStore;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.db.DBAdapter;
import com.dorvalio.readnovel.db.LastReadTable;
import com.dorvalio.readnovel.task.BookShelfInitTask;
import com.dorvalio.readnovel.task.DelBookTask;
import com.dorvalio.readnovel.threads.CheckUpdateBookRunnable;
import com.dorvalio.readnovel.utils.EnterBookContent;
import com.readnovel.base.sync.task.EasyTask;
import com.xs.webad.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Vector;

/**
 * 书架页：当前用户（游客为 "-1"）书架上的书；点书阅读，长按删除
 */
public class BookShelfFragment extends BaseFragment {
	private ListView listView;
	private TextView titleView;
	private TextView emptyView;

	/**
	 * Replaced by setList on reload; the click handlers read this field when clicked, so they use
	 * the current vector.
	 */
	private Vector<BFBook> list = new Vector<BFBook>();
	/**
	 * Last-read records, refreshed in reload and in onResume.
	 */
	private Vector<RDBook> rdlist = new Vector<RDBook>();
	private int totalCount;
	private DBAdapter dbAdapter;
	private LastReadTable tb;
	private ListViewNewAdapt adapt;
	private PopupWindow curpop;
	/** 为 true 时书架初始化时起的下载检查线程结束 */
	private volatile boolean finish;

	/**
	 * Bound to the main looper so messages from background threads run on the UI thread; messages
	 * that arrive after the fragment is detached are dropped by the getActivity check.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case 2: // 书架与服务器同步完
				reload();
				break;
			case 17: // 有书下载完
				initPost();
				break;
			case 18: // 下载失败
				// msg.obj fills the placeholder in the string resource.
				Toast.makeText(getActivity(),
						getString(R.string.bookshelf_down_failed, msg.obj), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bookshelf, container, false);
		titleView = (TextView) view.findViewById(R.id.bookshelf_title);
		emptyView = (TextView) view.findViewById(R.id.bookshelf_empty);
		listView = (ListView) view.findViewById(R.id.bookshelf_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position is used as an index into list, so the adapter's rows must follow list's
				// order.
				openBook(list.get(position));
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				showPop(v, position);
				// Returning true consumes the long press, so no click follows it.
				return true;
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loading starts here because it needs the activity to exist.
		new BookShelfInitTask(this).execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		// 从阅读页回来时刷新上次读到的章节
		if (tb != null && adapt != null) {
			// Guarded because onResume can run before init has set tb and the adapter.
			tb.queryAllLastBook(rdlist, uid());
			adapt.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroy() {
		// Set before the base teardown so anything polling isFinish sees it at once.
		finish = true;
		if (curpop != null && curpop.isShowing()) {
			// A popup still showing would outlive the fragment's window.
			curpop.dismiss();
		}
		super.onDestroy();
	}

	private static String uid() {
		User user = UserHelper.getInstance().getUser();
		// Guests and users without a uid share the "-1" shelf.
		return user != null && user.getUid() != null ? user.getUid() : "-1";
	}

	/** 打开书：按这一行和上次阅读记录打开（本地导入的书进 ReadbookDown） */
	private void openBook(BFBook book) {
		RDBook rd = null;
		for (RDBook r : rdlist) {
			if (book.getArticleid().equals(r.getArticleId())) {
				// There is no break, so if several records match, the last one wins; rd stays null
				// for a book never opened.
				rd = r;
			}
		}
		EnterBookContent.JumpToReadPagerByMark(getActivity(), book, rd, null, false, -1);
	}

	private void showPop(View item, int position) {
		final BFBook book = list.get(position);
		// Only one delete popup is kept open at a time.
		if (curpop != null && curpop.isShowing()) {
			curpop.dismiss();
		}
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.bookshelf_pop, null);
		curpop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		curpop.setOutsideTouchable(true);
		curpop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Clears the row highlight that was set when the popup opened.
				adapt.lastIndex = -1;
				adapt.notifyDataSetChanged();
			}
		});
		view.findViewById(R.id.bookshelf_pop_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DelBookTask(BookShelfFragment.this, book).execute();
			}
		});
		// lastIndex marks the pressed row so the adapter can draw it differently.
		adapt.lastIndex = position;
		adapt.notifyDataSetChanged();
		// Anchors the popup near the row's centre: for a 400 by 100 row it opens 200 px to the
		// right and 50 px up from the row's lower left corner.
		curpop.showAsDropDown(item, item.getWidth() / 2, -item.getHeight() / 2);
	}

	/** 重新读出当前用户的书架 */
	private void reload() {
		if (dbAdapter == null) {
			return;
		}
		String uid = uid();
		// The vector returned by the query becomes list.
		setList(dbAdapter.queryMyBFData(list, uid));
		setTotalCount((int) dbAdapter.queryMyBFCount(uid));
		if (tb != null) {
			tb.queryAllLastBook(rdlist, uid);
		}
		initPost();
	}

	/** 书架数据变了之后刷新界面 */
	public void initPost() {
		// Callers may run after the fragment is detached.
		if (getActivity() == null) {
			return;
		}
		setAdapter();
	}

	public void setAdapter() {
		if (listView == null) {
			return;
		}
		if (adapt == null) {
			adapt = new ListViewNewAdapt(this);
			// 列表一变就更新标题中的本数和空书架的提示
			adapt.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					titleView.setText(getString(R.string.bookshelf_title) + "(" + list.size() + ")");
					emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
				}
			});
		}
		// Setting the same adapter again would reset the list's scroll position, so it is set only
		// when it has changed.
		if (listView.getAdapter() != adapt) {
			listView.setAdapter(adapt);
		}
		adapt.notifyDataSetChanged();
	}

	/** 检查书架上的书有没有更新，并记下检查的日子 */
	public void doUpdata() {
		EasyTask.addTask(new CheckUpdateBookRunnable(getActivity()));
		// Stores the check day as an eight-digit number string.
		LocalStore.setUptime(getActivity(), String.valueOf(getNowTime(0)));
	}

	/** day 天以前的日子，如 20240131 */
	public int getNowTime(int day) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -day);
		// Calendar.add rolls the month and year, so going one day back from the first of a month
		// gives the previous month's last day. The yyyyMMdd result fits in an int.
		return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(c.getTime()));
	}

	public Handler getHandler() {
		return handler;
	}

	public Vector<BFBook> getList() {
		return list;
	}

	public void setList(Vector<BFBook> list) {
		this.list = list;
	}

	public Vector<RDBook> getRdlist() {
		return rdlist;
	}

	public void setRdlist(Vector<RDBook> rdlist) {
		this.rdlist = rdlist;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public DBAdapter getDbAdapter() {
		return dbAdapter;
	}

	public void setDbAdapter(DBAdapter dbAdapter) {
		this.dbAdapter = dbAdapter;
	}

	public LastReadTable getTb() {
		return tb;
	}

	public void setTb(LastReadTable tb) {
		this.tb = tb;
	}

	public BaseAdapter getAdapt() {
		return adapt;
	}

	public PopupWindow getCurpop() {
		return curpop;
	}

	public boolean isFinish() {
		return finish;
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}
}
