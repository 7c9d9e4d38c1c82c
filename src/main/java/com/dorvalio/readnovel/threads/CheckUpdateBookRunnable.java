/*
 * Checks the shelf's online books for new chapters in one background pass. It collects the article
 * ids of the current user's shelf books, leaving out local imports, and asks the server for their
 * latest update times. Each book whose server time is newer than the stored one is marked, both in
 * the database and in the matching items of the shelf fragment's in-memory list. If anything was
 * marked, the fragment's handler gets message 17 once. The database is closed in the finally
 * block, so the early returns inside try also close it.
 */
package com.dorvalio.readnovel.threads;

import android.support.v4.app.FragmentActivity;

import com.dorvalio.readnovel.beans.BFBook;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.MainTabFragEnum;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.db.DBAdapter;
import com.dorvalio.readnovel.fragment.BookShelfFragment;
import com.readnovel.base.common.NetType;
import com.readnovel.base.util.LogUtils;
import com.readnovel.base.util.NetUtils;
import com.xs.cn.http.HttpImpl;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Vector;

/**
 * 检查书架上的网上书籍有没有新章节：服务器上最新章节的时间比记下的新，就标记为有更新，
 * 然后让书架刷新。标记在阅读时更新目录后清除（CatalogUpdateTask）。
 */
public class CheckUpdateBookRunnable implements Runnable {
	private final FragmentActivity activity;
	/**
	 * Null when the one-argument constructor is used; run then creates its own DBAdapter from the
	 * activity.
	 */
	private DBAdapter db;

	public CheckUpdateBookRunnable(FragmentActivity activity) {
		this.activity = activity;
	}

	public CheckUpdateBookRunnable(DBAdapter db, FragmentActivity activity) {
		this.db = db;
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity == null || NetType.TYPE_NONE.equals(NetUtils.checkNet())) {
			return;
		}
		if (db == null) {
			db = new DBAdapter(activity);
		}
		try {
			db.open();
			User user = UserHelper.getInstance().getUser();
			// With no logged-in user, or a user without a uid, the shelf query uses uid "-1".
			String uid = user != null && user.getUid() != null ? user.getUid() : "-1";
			StringBuilder ids = new StringBuilder();
			for (BFBook book : db.queryMyBFData(new Vector<BFBook>(), uid)) {
				// Local imports have no server copy and are skipped; the others are joined with
				// commas, e.g. books 12 and 34 give "12,34".
				if (!"localimport".equals(book.getSource())) {
					if (ids.length() > 0) {
						ids.append(',');
					}
					ids.append(book.getArticleid());
				}
			}
			// No online books means no request is sent.
			if (ids.length() == 0) {
				return;
			}
			JSONObject ret = HttpImpl.updateInfo(activity, ids.toString());
			if (ret == null || ret.isNull("root")) {
				return;
			}
			BookShelfFragment shelf = (BookShelfFragment) MainTabFragEnum.bookshelf.getFrag();
			boolean marked = false;
			JSONArray array = ret.getJSONArray("root");
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				if (item.isNull("articleid") || item.isNull("lastupdate")) {
					continue;
				}
				String aid = item.getString("articleid");
				BFBook book = db.queryBook(aid);
				// Books already marked (isUp 1) are skipped, so a book is marked only once until
				// the flag is cleared.
				if (book != null && book.getIsUp() != 1
						&& item.getLong("lastupdate") > book.getLastupdate()) {
					db.isNeedUp(aid, 1, book.getUpdatenumber());
					// The shelf list is updated directly so the redraw shows the mark without
					// re-reading the database; the loop condition also covers a null shelf.
					for (int j = 0; shelf != null && j < shelf.getList().size(); j++) {
						if (aid.equals(shelf.getList().get(j).getArticleid())) {
							shelf.getList().get(j).setIsUp(1);
						}
					}
					marked = true;
				}
			}
			if (marked && shelf != null) {
				// 书架显示更新标记
				shelf.getHandler().sendEmptyMessage(17);
			}
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
		} finally {
			db.close();
		}
	}
}
