/*
 * Builds a vertical block that shows an item's name, a version row and a size row. The version row
 * reads "版本:", the old version, an arrow image and the new version. The size row reads "大小:", the
 * old size and the new size. All value text views start empty and callers fill them through the
 * getters. No listeners or data binding live here; the class only creates and exposes the views.
 */
package cn.mibetia.gamecenter.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.mibetia.gamecenter.util.ImageLoader;

public class VersionInfoLayout extends LinearLayout{
	
	private TextView nameTv;
	private TextView oldVersionTv,newVersionTv;
	private TextView oldSizeTv,newSizeTv;
	private LinearLayout line;
	
	public TextView getNameTv() {
		return nameTv;
	}

	public TextView getOldVersionTv() {
		return oldVersionTv;
	}

	public TextView getNewVersionTv() {
		return newVersionTv;
	}

	public TextView getOldsizeTv() {
		return oldSizeTv;
	}
	
	public LinearLayout getLine(){
		return line;
	}

	public TextView getNewsizeTv() {
		return newSizeTv;
	}

	public VersionInfoLayout(Context context) {
		super(context);
		initViews(context);
	}

	private void initViews(Context context) {
		setOrientation(LinearLayout.VERTICAL);
		// This LinearLayout.LayoutParams instance with WRAP_CONTENT on both axes is reused for the
		// block and every child view.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);
		// title
		nameTv = new TextView(context);
		// The params set right after addView replace the default params the view was added with.
		addView(nameTv);
		nameTv.setLayoutParams(params);
		nameTv.setTextSize(15f);
		nameTv.setTextColor(Color.BLACK);
		// version row
		LinearLayout versionLayout = new LinearLayout(context);
		// The version row centres its children vertically so the arrow image lines up with the
		// text; the size row sets no such gravity.
		versionLayout.setGravity(Gravity.CENTER_VERTICAL);
		versionLayout.setOrientation(LinearLayout.HORIZONTAL);
		versionLayout.setLayoutParams(params);
		addView(versionLayout);
		TextView tipTv = new TextView(context);
		tipTv.setLayoutParams(params);
		tipTv.setText("版本:");
		tipTv.setTextSize(13f);
		versionLayout.addView(tipTv);
		oldVersionTv = new TextView(context);
		oldVersionTv.setLayoutParams(params);
		// setTextSize with a float uses sp units, so version text scales with the user's font
		// size.
		oldVersionTv.setTextSize(13f);
		versionLayout.addView(oldVersionTv);
		ImageView tipVersionImg = new ImageView(context);
		tipVersionImg.setLayoutParams(params);
		// The arrow image sits between the old and new version texts.
		tipVersionImg.setImageBitmap(ImageLoader.getBitmap(context,"ewangamecentersdk/ewan_to_version_img.png"));
		versionLayout.addView(tipVersionImg);
		newVersionTv = new TextView(context);
		newVersionTv.setLayoutParams(params);
		newVersionTv.setTextSize(13f);
		versionLayout.addView(newVersionTv);
		// size row
		LinearLayout sizeLayout = new LinearLayout(context);
		sizeLayout.setOrientation(LinearLayout.HORIZONTAL);
		sizeLayout.setLayoutParams(params);
		addView(sizeLayout);
		TextView sizeTipTv = new TextView(context);
		sizeTipTv.setText("大小:");
		sizeTipTv.setLayoutParams(params);
		sizeTipTv.setTextSize(13f);
		sizeLayout.addView(sizeTipTv);
		// The two size values get no explicit text size, so they keep the TextView default unlike
		// the 13 sp label beside them.
		oldSizeTv = new TextView(context);
		oldSizeTv.setLayoutParams(params);
		sizeLayout.addView(oldSizeTv);
		newSizeTv = new TextView(context);
		newSizeTv.setLayoutParams(params);
		sizeLayout.addView(newSizeTv);
	}
}
