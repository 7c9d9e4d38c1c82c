/*
 * Shows a paged list of comments for the article whose id arrives as the "aid" intent extra.
 * onCreate builds the list with a header and a footer that holds the "more" button, then queues a
 * ShupingRunnable on EasyTask for page 1, five items per page. The runnable reports back through
 * mhandler: what 1 replaces the list and what 2 appends a further page. The handler reads results
 * from whichever runnable the shupingRunnable field points to, so the field is replaced before
 * each new task is queued.
 */
package com.xs.cn.activitys;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvalio.readnovel.adapters.AdapterForLinearLayout;
import com.dorvalio.readnovel.base.AbstractBaseActivity;
import com.dorvalio.readnovel.beans.Shuping_maininfo;
import com.dorvalio.readnovel.threads.ShupingRunnable;
import com.dorvalio.readnovel.view.LinearLayoutForListView;
import com.readnovel.base.sync.task.EasyTask;
import com.xs.webad.R;

import java.util.ArrayList;

/**
 * 评论列表Activity
 */
public class PingLunActivity extends AbstractBaseActivity implements
		View.OnClickListener {
	private LinearLayoutForListView novel_sbxxy_splv;
	protected String articleid;
	private LinearLayout loadingLayout = null;
	private LinearLayout searchLayout = null;
	private Button loadMoreBtn = null;
	private int page = 1;
	private ShupingRunnable shupingRunnable;
	private AdapterForLinearLayout adapter;
	private ArrayList<Shuping_maininfo> list = null;
	private ProgressBar pd;

	/**
	 * Built with the no-argument Handler constructor, so it binds to the looper of the thread
	 * creating the activity and updates views there.
	 */
	public Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// First page: hides the spinner and the header's more_pinglun text, then takes the
			// runnable's list as the new backing list.
			case 1:
				pd.setVisibility(View.GONE);
				more_pinglun.setVisibility(View.INVISIBLE);
				list = shupingRunnable.spif.getSPlist();
				adapter = new AdapterForLinearLayout(PingLunActivity.this, list);
				novel_sbxxy_splv.setAdapter(adapter);
				break;
			// Later page: appends to the list set by case 1, so this case needs a first-page
			// message to have arrived first.
			case 2:
				list.addAll(shupingRunnable.spif.getSPlist());
				// A short page means nothing is left: with size 5, a page of 3 clears the footer
				// for good, while a full page of 5 puts the button back for another request.
				if (shupingRunnable.spif.getSPlist().size() < 5) {
					loadingLayout.removeAllViews();
				} else {
					loadingLayout.removeAllViews();
					loadingLayout.addView(loadMoreBtn);
				}
				adapter = new AdapterForLinearLayout(PingLunActivity.this, list);
				novel_sbxxy_splv.setAdapter(adapter);
				break;
			default:
				break;
			}
		}

	};
	private Button backBtn;
	private TextView shuping_zong;
	private TextView more_pinglun;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pinglun_iv_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pinglun_layout);
		articleid = getIntent().getStringExtra("aid");
		pd = (ProgressBar) findViewById(R.id.pd);
		backBtn = (Button) findViewById(R.id.pinglun_iv_back);
		novel_sbxxy_splv = (LinearLayoutForListView) findViewById(R.id.novel_sbxxy_splv);
		View view = getLayoutInflater().inflate(R.layout.shuping_head, null);
		more_pinglun = (TextView) view.findViewById(R.id.more_pinglun);
		novel_sbxxy_splv.addHeaderView(view);
		// showLayout must run before the runnable is built, because it creates loadMoreBtn, which
		// is passed on to ShupingRunnable.
		novel_sbxxy_splv.addFooterView(showLayout());
		page = 1;

		// 5 is the page size, the same number case 2 checks against to decide whether more pages
		// remain.
		shupingRunnable = new ShupingRunnable(PingLunActivity.this, mhandler, articleid,
				page, 5, loadMoreBtn);
		EasyTask.addTask(shupingRunnable);
		backBtn.setOnClickListener(this);

	}

	/**
	 * Builds two footers: searchLayout (spinner plus loading text) for use during a fetch, and
	 * loadingLayout, which is returned holding the button.
	 */
	public LinearLayout showLayout() {
		searchLayout = new LinearLayout(PingLunActivity.this);
		searchLayout.setOrientation(LinearLayout.HORIZONTAL);
		ProgressBar pb = new ProgressBar(PingLunActivity.this);
		pb.setPadding(0, 0, 20, 20);
		searchLayout.addView(pb, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		TextView pbText = new TextView(PingLunActivity.this);
		pbText.setText("加载中...");
		pbText.setGravity(Gravity.CENTER_VERTICAL);
		searchLayout.addView(pbText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		searchLayout.setGravity(Gravity.CENTER);
		loadMoreBtn = new Button(getApplicationContext());
		loadMoreBtn.setText("更多评论...");
		loadMoreBtn.setPadding(0, 20, 0, 20);
		loadMoreBtn.setBackgroundColor(Color.WHITE);
		loadMoreBtn.setTextColor(Color.parseColor("#e51e35"));
		loadMoreBtn.setTextSize(16);
		loadMoreBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Swaps the button for the spinner row so it can't be tapped again until case 2
				// restores it.
				loadingLayout.removeAllViews();
				loadingLayout.addView(searchLayout, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

				// Raising page and replacing shupingRunnable before queuing keeps the handler
				// reading this request's results; e.g. the first tap asks for page 2.
				page++;
				shupingRunnable = new ShupingRunnable(PingLunActivity.this, mhandler,
						articleid, page, 5, loadMoreBtn);
				EasyTask.addTask(shupingRunnable);

			}
		});
		loadingLayout = new LinearLayout(PingLunActivity.this);
		loadingLayout.addView(loadMoreBtn, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		loadingLayout.setGravity(Gravity.CENTER);
		return loadingLayout;
	}

}
