/*
 * Infinite-scroll list of games read from DataCache. The adapter keeps no copy: every count and
 * item call reads the cached GameListResponse, so once the loader has added to the cache,
 * notifyDataSetChanged shows the new rows. Paging runs through loadMore, triggered by scrolling to
 * the end or by tapping the footer. The loading and noMore flags allow one request at a time and
 * stop paging for good once the loader reports no more data. release detaches the loader when the
 * page goes away.
 */
package cn.mibetia.gamecenter.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.mibetia.gamecenter.activity.GameDetailsActivity;
import cn.mibetia.gamecenter.api.DataCallback;
import cn.mibetia.gamecenter.api.ResultListener;
import cn.mibetia.gamecenter.api2.AdImageLoader;
import cn.mibetia.gamecenter.api2.DataCache;
import cn.mibetia.gamecenter.config.GameCenterSdk;
import cn.mibetia.gamecenter.model.GameItem;
import cn.mibetia.gamecenter.response.GameListResponse;
import cn.mibetia.gamecenter.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 游戏列表：显示缓存中的游戏，滑到底部时通过 DataCallback 加载下一页；点击打开游戏详情
 */
public class GameListView extends ListView {

	/**
	 * Icon side length in dp, converted to pixels for each row.
	 */
	private static final int ICON_DP = 56;
	private DataCallback loader;
	private GameAdapter adapter;
	private TextView footer;
	/**
	 * True while a request is in flight. It is set before the loader is called and cleared by
	 * every callback.
	 */
	private boolean loading = false;
	/**
	 * Never reset once set, so this view will not page again.
	 */
	private boolean noMore = false;

	public GameListView(Context context, DataCallback loader) {
		super(context);
		this.loader = loader;
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		int padding = DensityUtil.dip2px(context, 12);
		footer.setPadding(padding, padding, padding, padding);
		footer.setText("加载更多");
		footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		// The footer counts as a list row, so the position check below and the total in onScroll
		// include it.
		addFooterView(footer);
		adapter = new GameAdapter();
		setAdapter(adapter);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions at or past getCount() belong to the footer and are ignored here.
				if (position < adapter.getCount()) {
					GameItem item = adapter.getItem(position);
					GameDetailsActivity.start(getContext(), item.getGameid(), item.getImageId(), item.getPacketid());
				}
			}
		});
		setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				// With only the footer (total 1), nothing loads. Otherwise, reaching the last row
				// asks for the next page: for example, first 7 + visible 3 >= total 10. onScroll
				// fires repeatedly, so loadMore's flags prevent duplicate requests.
				if (total > 1 && first + visible >= total) {
					loadMore();
				}
			}
		});
	}

	/**
	 * 加载下一页（已在加载或没有更多时不加载）
	 */
	public void loadMore() {
		if (loading || noMore || loader == null) {
			return;
		}
		loading = true;
		footer.setText("正在加载...");
		// The callbacks update views, so the loader must call them on the UI thread.
		loader.onResult(new ResultListener() {

			@Override
			public void onNoMore() {
				loading = false;
				noMore = true;
				footer.setText("没有更多了");
			}

			@Override
			public void onSuccess() {
				loading = false;
				footer.setText("加载更多");
				// Makes the adapter read the cache again, so new rows appear only if the loader
				// has already put them into DataCache.
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onFailed() {
				loading = false;
				// loading is cleared, so tapping the footer or scrolling to the end again retries.
				footer.setText("加载失败，点击重试");
			}
		});
	}

	/**
	 * 页面销毁时调用：不再加载
	 */
	public void release() {
		// With the loader null, loadMore returns at once; a callback already in flight can still
		// update the footer.
		loader = null;
		setOnScrollListener(null);
	}

	private class GameAdapter extends BaseAdapter {

		private List<GameItem> items() {
			GameListResponse list = DataCache.getInstance().getGameList(getContext());
			// A missing response or list yields a fresh empty list, so getCount returns 0 rather
			// than throwing.
			return list == null || list.getItems() == null ? new ArrayList<GameItem>() : list.getItems();
		}

		@Override
		public int getCount() {
			return items().size();
		}

		@Override
		public GameItem getItem(int position) {
			return items().get(position);
		}

		@Override
		public long getItemId(int position) {
			// The game id serves as the row id.
			return getItem(position).getGameid();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = getContext();
			GameItem item = getItem(position);
			LinearLayout row = new LinearLayout(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			int padding = DensityUtil.dip2px(context, 8);
			row.setPadding(padding, padding, padding, padding);
			final ImageView icon = new ImageView(context);
			// Shows the default image until the asynchronous load delivers the bitmap.
			icon.setImageDrawable(GameCenterSdk.getDefaultImage(context));
			int size = DensityUtil.dip2px(context, ICON_DP);
			row.addView(icon, new LinearLayout.LayoutParams(size, size));
			// The game id as a string is the load tag. The callback captures this row's own icon
			// view, so a late result lands on the row that requested it.
			AdImageLoader.getInstance().loadImage(context, "" + item.getGameid(), item.getImageUrl(),
					new AdImageLoader.ImageLoadCallback() {
						@Override
						public void onImageLoaded(String tag, String url, Bitmap bitmap) {
							icon.setImageBitmap(bitmap);
						}
					});
			LinearLayout text = new LinearLayout(context);
			text.setOrientation(LinearLayout.VERTICAL);
			text.setPadding(padding, 0, 0, 0);
			row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			TextView name = new TextView(context);
			name.setText(item.getName());
			name.setTextColor(Color.BLACK);
			name.setTextSize(16f);
			text.addView(name);
			TextView info = new TextView(context);
			// Type and score on one line, for example "RPG  评分:4.5".
			info.setText(item.getType() + "  评分:" + item.getScore());
			info.setTextColor(Color.GRAY);
			text.addView(info);
			TextView description = new TextView(context);
			description.setText(item.getDescription());
			description.setTextColor(Color.DKGRAY);
			// The description is cut to a single line.
			description.setMaxLines(1);
			text.addView(description);
			return row;
		}
	}
}
