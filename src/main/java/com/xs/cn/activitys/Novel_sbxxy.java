package com.xs.cn.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.xs.webad.R;

/**
 * 书籍详情：extra "newbook" 为Bundle，其中 "Articleid" 为书籍id（搜索结果另带 Sortname、source、keyWord）。
 */
public class Novel_sbxxy extends Activity implements View.OnClickListener {

	private String articleid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.novel_sbxxy);
		Bundle bundle = getIntent().getBundleExtra("newbook");
		if (bundle != null) {
			articleid = bundle.getString("Articleid");
		}
		findViewById(R.id.novel_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.novel_back:
			finish();
			break;
		default:
			break;
		}
	}
}
