/*
 * Shows a book's chapter list and lets the user jump to a chapter, check for new chapters and
 * download the whole book. DownloadCatalogTask and DownLoadAllBooksTask report back through the
 * main-thread handler using the codes below. A catalog success redraws the list from the stored
 * catalog (Util.read) and only then starts CatalogUpdateTask. The list, the adapter and the
 * selection scroll all share the chapters field, which showCatalog replaces.
 */
package com.xs.cn.activitys;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalio.readnovel.base.AbstractBaseActivity;
import com.dorvalio.readnovel.beans.Chapterinfo;
import com.dorvalio.readnovel.beans.Shubenmulu;
import com.dorvalio.readnovel.task.CatalogUpdateTask;
import com.dorvalio.readnovel.task.DownLoadAllBooksTask;
import com.dorvalio.readnovel.task.DownloadCatalogTask;
import com.dorvalio.readnovel.utils.EnterBookContent;
import com.dorvalio.readnovel.utils.Util;
import com.xs.webad.R;

import java.util.ArrayList;

/**
 * 书的目录：点一章回到阅读页读它；查新章节；下载全本。启动参数：aid、textid（正在读的章）、title。
 */
public class BfMLActivity extends AbstractBaseActivity {
	/**
	 * Codes handed to the download tasks so that their success and failure messages reach the
	 * handler.
	 */
	private static final int MSG_CATALOG_OK = 1;
	private static final int MSG_CATALOG_ERR = 2;
	private static final int MSG_DOWN_OK = 3;
	private static final int MSG_DOWN_ERR = 4;
	/** CatalogUpdateTask：arg1 为新增章节数 */
	private static final int MSG_UPDATED = 255;

	private String aid;
	private String textId;
	private ArrayList<Chapterinfo> chapters = new ArrayList<Chapterinfo>();
	private ChapterAdapter adapter;
	private ListView listView;
	private TextView emptyView;

	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Messages can arrive after the user leaves; a finishing activity ignores them, so no
			// view or toast is touched.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
			case MSG_CATALOG_OK:
				showCatalog();
				// 目录显示后查一下有没有新章节
				new CatalogUpdateTask(BfMLActivity.this, aid, false).execute();
				break;
			case MSG_CATALOG_ERR:
				emptyView.setText(R.string.reading_catalog_failed);
				break;
			// arg1 counts new chapters; at zero nothing on screen changes, and when it is positive
			// (say 3) a toast names the count and the list is reread.
			case MSG_UPDATED:
				if (msg.arg1 > 0) {
					Toast.makeText(BfMLActivity.this,
							getString(R.string.reading_catalog_updated, msg.arg1),
							Toast.LENGTH_SHORT).show();
					showCatalog();
				}
				break;
			case MSG_DOWN_OK:
				Toast.makeText(BfMLActivity.this, R.string.reading_down_ok, Toast.LENGTH_SHORT)
						.show();
				break;
			case MSG_DOWN_ERR:
				Toast.makeText(BfMLActivity.this, R.string.reading_down_failed, Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bfml);
		aid = getIntent().getStringExtra("aid");
		textId = getIntent().getStringExtra("textid");
		((TextView) findViewById(R.id.bfml_title)).setText(getIntent().getStringExtra("title"));
		emptyView = (TextView) findViewById(R.id.bfml_empty);
		listView = (ListView) findViewById(R.id.bfml_list);
		listView.setEmptyView(emptyView);
		adapter = new ChapterAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Chapterinfo info = chapters.get(position);
				EnterBookContent.backToReaderPage(BfMLActivity.this, aid, info.getId(),
						info.getIs_vip(), false, null, null);
			}
		});
		findViewById(R.id.bfml_down).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(BfMLActivity.this, R.string.reading_down_start, Toast.LENGTH_SHORT)
						.show();
				new DownLoadAllBooksTask(BfMLActivity.this, aid, handler, MSG_DOWN_OK, MSG_DOWN_ERR)
						.execute();
			}
		});
		// The catalog load starts on every create; until it succeeds the empty view keeps its
		// layout text, and on failure it shows the error string.
		new DownloadCatalogTask(this, aid, handler, MSG_CATALOG_OK, MSG_CATALOG_ERR, true).execute();
	}

	private void showCatalog() {
		Shubenmulu mulu = Util.read(aid);
		// A missing catalog or chapter list becomes an empty list, so the adapter never sees null.
		chapters = mulu != null && mulu.getMulist() != null ? mulu.getMulist()
				: new ArrayList<Chapterinfo>();
		// Set only after a load has happened, so once a catalog was read the empty view says the
		// catalog is empty rather than showing an error.
		emptyView.setText(R.string.reading_catalog_empty);
		adapter.notifyDataSetChanged();
		// Scrolls to the chapter being read, matched by id against textid; with no match the
		// position is left as it is.
		for (int i = 0; i < chapters.size(); i++) {
			if (chapters.get(i).getId().equals(textId)) {
				listView.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Lets other code post the message codes above to this activity's handler.
	 */
	public Handler getHandler() {
		return handler;
	}

	private class ChapterAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return chapters.size();
		}

		@Override
		public Object getItem(int position) {
			return chapters.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, because the list is replaced wholesale rather than edited.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.bfml_item, parent, false);
			}
			Chapterinfo info = chapters.get(position);
			TextView title = (TextView) convertView.findViewById(R.id.bfml_item_title);
			title.setText(info.getTitle());
			// The selected state marks the chapter being read, for the layout to style.
			title.setSelected(info.getId().equals(textId));
			convertView.findViewById(R.id.bfml_item_vip).setVisibility(
					info.getIs_vip() == 1 ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
