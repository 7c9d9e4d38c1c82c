/*
 * An EditText that shows a suggestion ListView inside an outer RelativeLayout: search history
 * while the field is empty, suggestions while it has text. Each show removes the previous list and
 * adds a new one below the field's ancestor that is a direct child of that layout. Picking an item
 * fills the field and remembers it in chosen, so a later refreshPop for that same text does not
 * reopen the list. setFatherRelativeLayouyt must be called first; until then nothing is shown.
 */
package com.dorvalio.readnovel.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * 搜索输入框：没有输入时在下方列出搜索历史，输入时列出联想的书名；点选一项即填入输入框。
 * 列表放在外层的RelativeLayout（setFatherRelativeLayouyt）中，盖在输入框下方的内容上。
 */
public class AutoCompleteTextView extends EditText {

	private RelativeLayout fatherLayout;
	private ListView showView;
	private ArrayList<String> memoryData = new ArrayList<String>();
	private String chosen;

	public AutoCompleteTextView(Context context) {
		super(context);
	}

	public AutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setFatherRelativeLayouyt(RelativeLayout layout) {
		this.fatherLayout = layout;
	}

	/** 搜索历史；输入框为空时显示 */
	public void setMemoryData(ArrayList<String> data) {
		// A copy of the caller's list is kept, and null becomes an empty list, which show treats
		// as nothing to display.
		memoryData = data == null ? new ArrayList<String>() : new ArrayList<String>(data);
		if (getText().toString().trim().length() == 0) {
			show(memoryData);
		}
	}

	/** 联想结果；输入框有内容时显示 */
	public void refreshPop(ArrayList<String> list) {
		String text = getText().toString().trim();
		// Skips an empty field and the item just picked, so suggestions arriving for the picked
		// text do not reopen the list.
		if (text.length() == 0 || text.equals(chosen)) {
			return;
		}
		show(list);
	}

	public void removeTheShowView() {
		if (fatherLayout != null && showView != null) {
			fatherLayout.removeView(showView);
		}
	}

	private void show(ArrayList<String> items) {
		removeTheShowView();
		if (fatherLayout == null || items == null || items.isEmpty()) {
			return;
		}
		showView = new ListView(getContext());
		showView.setBackgroundColor(Color.WHITE);
		// The adapter gets its own copy of the items.
		showView.setAdapter(new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_list_item_1, new ArrayList<String>(items)));
		showView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				chosen = (String) parent.getItemAtPosition(position);
				removeTheShowView();
				setText(chosen);
				// Puts the cursor at the end of the filled-in text.
				setSelection(getText().length());
			}
		});
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		View anchor = anchor();
		// Without an anchor that has an id, no BELOW rule is added and the list sits at the top of
		// the layout.
		if (anchor != null && anchor.getId() != View.NO_ID) {
			params.addRule(RelativeLayout.BELOW, anchor.getId());
		}
		fatherLayout.addView(showView, params);
	}

	/** 输入框所在的、外层RelativeLayout的直接子View */
	private View anchor() {
		View view = this;
		ViewParent parent = getParent();
		// Walks up the parents until it reaches the outer layout; if the walk leaves the view tree
		// without meeting it, the result is null.
		while (parent instanceof View && parent != fatherLayout) {
			view = (View) parent;
			parent = parent.getParent();
		}
		return parent == fatherLayout ? view : null;
	}
}
