/*
 * Shows a web page in a dialog anchored to the bottom of the screen, with at most one such dialog
 * open at a time. createDialog builds a task only when the static instance is empty, and the
 * constructor creates the WebView and calls execute(). onPreExecute builds the dialog, registers a
 * JavaScript bridge and loads the URL; the background and post steps do nothing. Cancelling the
 * dialog clears the static instance, so the next createDialog call can open a new one.
 */
package com.dorvalio.readnovel.task;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.dorvalio.readnovel.beans.WebView;
import com.dorvalio.readnovel.common.JavaScript;
import com.readnovel.base.sync.task.EasyTask;
import com.xs.webad.R;

/**
 * 用于打开WebView的内部广告...
 */
public class AdvertisementTask extends EasyTask<Activity, Void, Void, Void> {

    private WebView mWebView;

    /**
     * dialog弹窗
     */
    private Dialog dialog;
    private String url;

    private AdvertisementTask(Activity caller, String url) {
        super(caller);
        this.url = url;
        mWebView = new WebView(this.caller, null,
                R.style.style_support_author_webview, false);
        execute();
    }

    /**
     * Holds the single open advertisement; it is set by createDialog and cleared only by the
     * dialog's cancel().
     */
    private static AdvertisementTask instance = null;

    /**
     * While a dialog is open, later calls are ignored, including their url.
     */
    synchronized public static void createDialog(Activity caller, String url) {
        if (instance == null) {
            instance = new AdvertisementTask(caller, url);
        }
    }

    @Override
    public Void doInBackground(Void... params) {
        return null;
    }

    @Override
    public void onPostExecute(Void result) {

    }

    @Override
    public void onPreExecute() {
        /** 创建dialog，取消时释放单例 **/
        dialog = new Dialog(this.caller, R.style.Theme_FullHeightDialog) {
            @Override
            public void cancel() {
                // Dismisses directly and then frees the singleton slot.
                AdvertisementTask.this.dialog.dismiss();
                instance = null;
            };
        };
        dialog.setContentView(mWebView);

        /** 设置窗口属性 **/
        Window mWindow = dialog.getWindow();
        mWindow.setGravity(Gravity.BOTTOM);
        mWindow.setWindowAnimations(R.style.custom_dialog_style);
        WindowManager.LayoutParams wlp = mWindow.getAttributes();
        /** 宽度与调用方窗口一致 **/
        wlp.width = this.caller.getWindow().getAttributes().width;
        mWindow.setAttributes(wlp);
        dialog.show();
        // The bridge is exposed to page scripts under the name "xs" and gets this task, so scripts
        // can reach getDialog().
        this.mWebView.addJavascriptInterface(
                JavaScript.newInstance(this.caller, this.mWebView, this),
                    "xs");
        this.mWebView.loadUrl(url);
    }

    public Dialog getDialog() {
        return this.dialog;
    }

}
