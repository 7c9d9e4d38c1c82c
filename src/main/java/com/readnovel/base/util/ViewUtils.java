/*
 * Dialog and toast helpers. The toast and showDialogOnUi variants go through runOnUi, which runs
 * the work at once on the main thread and otherwise posts it to the main looper, so they can be
 * called from any thread. showDialog and progressLoading touch views directly and must be called
 * on the main thread.
 */
package com.readnovel.base.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 对话框与提示。
 */
public class ViewUtils {

	public static ProgressDialog progressLoading(Context context) {
		return progressLoading(context, "加载中...");
	}

	public static ProgressDialog progressLoading(Context context, String msg) {
		// Cancelable with no cancel listener: the back key dismisses the dialog, but no one is
		// told.
		return progressLoading(context, msg, true, null);
	}

	/** 显示一个转圈的等待框并返回它（已显示）。 */
	public static ProgressDialog progressLoading(Context context, String msg, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		ProgressDialog pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(msg);
		pd.setCancelable(cancelable);
		pd.setOnCancelListener(cancelListener);
		pd.show();
		return pd;
	}

	/** 在UI线程弹出Toast，可从任何线程调用。 */
	public static void toastOnUI(final Context context, final String msg, final int duration) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, msg, duration).show();
			}
		});
	}

	public static void toastShort(Context context, String msg) {
		toastOnUI(context, msg, Toast.LENGTH_SHORT);
	}

	/** 只有“确定”按钮的对话框，没有标题。 */
	public static AlertDialog showDialog(Context context, String msg, DialogInterface.OnClickListener okListener) {
		return showDialog(context, null, msg, okListener);
	}

	/** 只有“确定”按钮的对话框，须在UI线程调用。 */
	public static AlertDialog showDialog(Context context, String title, String msg,
			DialogInterface.OnClickListener okListener) {
		// Returns null and shows nothing when the Activity is finishing, so callers must check the
		// result for null.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return null;
		}
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		if (title != null) {
			b.setTitle(title);
		}
		b.setMessage(msg);
		b.setPositiveButton("确定", okListener);
		return b.show();
	}

	/** 同showDialog，可从任何线程调用。 */
	public static void showDialogOnUi(final Context context, final String title, final String msg,
			final DialogInterface.OnClickListener okListener) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				showDialog(context, title, msg, okListener);
			}
		});
	}

	private static void runOnUi(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			// A new main-looper Handler is made for each call; off the main thread the work runs
			// later, so toastOnUI and showDialogOnUi return before anything is shown.
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
