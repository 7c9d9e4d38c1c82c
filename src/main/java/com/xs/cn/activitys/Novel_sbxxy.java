/*
 * Shows the detail page of the book whose id is read from the "newbook" bundle. loadInfo fetches
 * the book in the background with HttpImpl.checkBFBook and parses it into the book field. Until
 * that succeeds, every button except back and retry does nothing, and a failed parse swaps the
 * content for a retry layout. Once loaded, the buttons read the book, add it to the shelf,
 * download it whole, open the catalog or comments, or open the month-ticket dialog for a logged-in
 * user. Download results return through handler as DOWNLOAD_OK or DOWNLOAD_ERROR.
 */
package com.xs.cn.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalio.readnovel.base.AbstractBaseActivity;
import com.dorvalio.readnovel.beans.BFBook;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.Constants;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.db.DBAdapter;
import com.dorvalio.readnovel.db.LastReadTable;
import com.dorvalio.readnovel.task.DownLoadAllBooksTask;
import com.dorvalio.readnovel.task.FindUserTask;
import com.dorvalio.readnovel.task.MonthTicketPageTask;
import com.dorvalio.readnovel.utils.EnterBookContent;
import com.readnovel.base.common.NetType;
import com.readnovel.base.sync.img.EasyImageLoader;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.NetUtils;
import com.readnovel.base.util.ViewUtils;
import com.xs.cn.http.HttpImpl;
import com.xs.webad.R;

import org.json.JSONObject;

/**
 * 书籍详情：extra "newbook" 为Bundle，其中 "Articleid" 为书籍id（搜索结果另带 Sortname、source、keyWord）。
 * 显示服务器上的书名、作者、封面、简介；可阅读、加入书架、看目录、全本下载、看书评、投月票。
 */
public class Novel_sbxxy extends AbstractBaseActivity implements View.OnClickListener {

	/**
	 * Codes passed to DownLoadAllBooksTask and matched in handler when it reports back.
	 */
	private static final int DOWNLOAD_OK = 1;
	private static final int DOWNLOAD_ERROR = 2;

	/**
	 * Stays null when the intent has no "newbook" bundle; it is still passed to the server request
	 * and every later action unchanged.
	 */
	private String articleid;
	/**
	 * Null until loadInfo parses a result. onClick returns early while it is null, which guards
	 * read, addToShelf, download, catalog, comments and month ticket.
	 */
	private BFBook book;
	private View contentLayout;
	private View networkLayout;

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_OK:
				Toast.makeText(Novel_sbxxy.this, "《" + book.getTitle() + "》下载完成", Toast.LENGTH_SHORT).show();
				break;
			case DOWNLOAD_ERROR:
				Toast.makeText(Novel_sbxxy.this, "下载失败，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.novel_sbxxy);
		Bundle bundle = getIntent().getBundleExtra("newbook");
		if (bundle != null) {
			articleid = bundle.getString("Articleid");
			// 从搜索结果进来：返回搜索页时不重新搜索
			if ("1".equals(bundle.getString("source"))) {
				SearchActivity.isBackFromNovel = true;
			}
		}
		contentLayout = findViewById(R.id.novel_content);
		networkLayout = findViewById(R.id.novel_network_unvaliable);
		int[] ids = { R.id.novel_back, R.id.novel_retry, R.id.novel_read, R.id.novel_add_shelf, R.id.novel_download,
				R.id.novel_catalog, R.id.novel_comment, R.id.novel_month_ticket };
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
		loadInfo();
	}

	/** 向服务器取书籍信息；取不到时显示重试 */
	private void loadInfo() {
		// The dialog is only dismissed if still showing, so one the user already closed is not
		// dismissed again.
		final ProgressDialog pd = ViewUtils.progressLoading(this);
		new EasyTask<Activity, Void, Void, JSONObject>(this) {
			@Override
			public JSONObject doInBackground(Void... params) {
				return HttpImpl.checkBFBook(caller, articleid);
			}

			@Override
			public void onPostExecute(JSONObject json) {
				if (pd.isShowing()) {
					pd.dismiss();
				}
				// A null parse result hides the content and shows the retry layout; the views
				// below are filled only on success.
				book = HttpImpl.parseJson(json);
				if (book == null) {
					contentLayout.setVisibility(View.GONE);
					networkLayout.setVisibility(View.VISIBLE);
					return;
				}
				((TextView) findViewById(R.id.novel_name)).setText(book.getTitle());
				((TextView) findViewById(R.id.novel_author)).setText("作者：" + book.getAuthor());
				((TextView) findViewById(R.id.novel_sort)).setText("分类：" + json.optString("sortname"));
				((TextView) findViewById(R.id.novel_state)).setText("1".equals(book.getFinishFlag()) ? "已完结" : "连载中");
				((TextView) findViewById(R.id.novel_intro)).setText(json.optString("intro"));
				// The cover is requested only for a non-empty image URL; otherwise the layout's
				// own image stays.
				if (!TextUtils.isEmpty(book.getImageUrl())) {
					EasyImageLoader.getInstance(Constants.READNOVEL_IMGCACHE).show(book.getImageUrl(),
							(ImageView) findViewById(R.id.novel_cover), R.drawable.store_cover);
				}
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {
		// Back and retry are handled before the null check on book, so both still work after a
		// failed load.
		if (v.getId() == R.id.novel_back) {
			finish();
			return;
		}
		if (v.getId() == R.id.novel_retry) {
			// Retry shows the content layout again and repeats the request; another failure hides
			// it again in onPostExecute.
			networkLayout.setVisibility(View.GONE);
			contentLayout.setVisibility(View.VISIBLE);
			loadInfo();
			return;
		}
		if (book == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.novel_read:
			read();
			break;
		case R.id.novel_add_shelf:
			addToShelf();
			break;
		case R.id.novel_download:
			Toast.makeText(this, "开始下载《" + book.getTitle() + "》", Toast.LENGTH_SHORT).show();
			// The start toast appears at once. Completion is reported later through handler, whose
			// success toast reads book.getTitle() at that moment.
			new DownLoadAllBooksTask(this, articleid, handler, DOWNLOAD_OK, DOWNLOAD_ERROR).execute();
			break;
		case R.id.novel_catalog:
			startActivity(new Intent(this, BfMLActivity.class).putExtra("aid", articleid).putExtra("title",
					book.getTitle()));
			break;
		case R.id.novel_comment:
			startActivity(new Intent(this, PingLunActivity.class).putExtra("aid", articleid));
			break;
		case R.id.novel_month_ticket:
			// The user arrives through the listener callback. A null user shows a login prompt;
			// otherwise the ticket dialog opens with the user's uid and token.
			UserHelper.getInstance().getUser(this, new FindUserTask.FindUserListener() {
				@Override
				public void callback(User user, String msg) {
					if (user == null) {
						Toast.makeText(Novel_sbxxy.this, "请先登录", Toast.LENGTH_SHORT).show();
					} else {
						MonthTicketPageTask.createDialog(Novel_sbxxy.this, articleid, user.getUid(), user.getToken());
					}
				}
			});
			break;
		default:
			break;
		}
	}

	/**
	 * A missing user or uid becomes "-1", the key under which shelf links and last-read rows of a
	 * logged-out reader are stored.
	 */
	private static String uid(User user) {
		return user != null && user.getUid() != null ? user.getUid() : "-1";
	}

	/** 从上次读到的地方开始阅读 */
	private void read() {
		// The last-read row for this book and user supplies where reading resumes. The table is
		// opened only for this query and closed once the jump has been started.
		LastReadTable table = new LastReadTable(this);
		table.open();
		EnterBookContent.JumpToReadPagerByMark(this, book,
				table.queryLastBookById(articleid, uid(UserHelper.getInstance().getUser())), null, false, -1);
		table.close();
	}

	/** 加入当前用户的书架，并同步到服务器上的书架 */
	private void addToShelf() {
		new EasyTask<Activity, Void, Void, Boolean>(this) {
			@Override
			public Boolean doInBackground(Void... params) {
				User user = UserHelper.getInstance().getUser();
				DBAdapter db = new DBAdapter(caller);
				db.open();
				try {
					// If the book is already on this user's shelf, nothing is written and the
					// toast says so, so a repeated tap adds no second link.
					if (db.exitBookGx(articleid, uid(user))) {
						return false;
					}
					// The book row is keyed by article id alone and inserted only if absent; the
					// per-user link from insertGx is what puts it on a shelf.
					if (!db.exitBookBF1(articleid)) {
						db.insertBook(book);
					}
					db.insertGx(articleid, uid(user), 0);
				} finally {
					db.close();
				}
				// The server sync runs only for a logged-in user with some network. The local
				// shelf is updated either way, and the sync result is not checked.
				if (user != null && !NetType.TYPE_NONE.equals(NetUtils.checkNet())) {
					HttpImpl.synMyfavor(caller, user.getUid(), user.getToken(), articleid, "");
				}
				return true;
			}

			@Override
			public void onPostExecute(Boolean added) {
				Toast.makeText(caller, added ? "已加入书架" : "书架上已有这本书", Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}
}
