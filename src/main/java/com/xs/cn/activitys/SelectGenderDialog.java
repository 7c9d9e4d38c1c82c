/*
 * A title-less dialog with male, female, undisclosed and cancel buttons. Any click closes it and
 * then reports the choice to the listener set through setSelectGenderMenuListener.
 */
package com.xs.cn.activitys;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.xs.webad.R;

/**
 * 选择性别：男、女、保密，选中后回调并关闭。
 */
public class SelectGenderDialog extends Dialog implements View.OnClickListener {

	/**
	 * Optional; while it is null, clicks only dismiss the dialog.
	 */
	private SelectGenderMenuListener selectGenderMenuListener;

	public SelectGenderDialog(Activity act) {
		super(act);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_gender);
		findViewById(R.id.bt_male).setOnClickListener(this);
		findViewById(R.id.bt_female).setOnClickListener(this);
		findViewById(R.id.bt_nonegender).setOnClickListener(this);
		findViewById(R.id.bt_cancel).setOnClickListener(this);
	}

	public void setSelectGenderMenuListener(SelectGenderMenuListener l) {
		this.selectGenderMenuListener = l;
	}

	@Override
	public void onClick(View v) {
		// Dismissing comes before the null check, so every button closes the dialog. Cancel falls
		// through to the default case and calls nothing.
		dismiss();
		if (selectGenderMenuListener == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.bt_male:
			selectGenderMenuListener.male();
			break;
		case R.id.bt_female:
			selectGenderMenuListener.female();
			break;
		case R.id.bt_nonegender:
			selectGenderMenuListener.noneGender();
			break;
		default:
			break;
		}
	}

	/**
	 * Called from onClick on the UI thread, after the dialog has already been dismissed.
	 */
	public interface SelectGenderMenuListener {
		void female();

		void male();

		void noneGender();
	}
}
