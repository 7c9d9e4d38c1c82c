/*
 * Opens ExitActivity with a title and the first ad item of the cached exit response, and keeps the
 * confirm-button listener in a static field for the activity to fetch. When no exit response is
 * cached it starts a login followed by getBanner so the cache can fill for a later call, but it
 * still launches the activity at once with a null item.
 */
package cn.mibetia.gamecenter.api2;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import cn.mibetia.gamecenter.activity.ExitActivity;
import cn.mibetia.gamecenter.api.ResultCallback;
import cn.mibetia.gamecenter.response.ExitResponse;
import cn.mibetia.gamecenter.response.BaseResponse;
import cn.mibetia.gamecenter.util.StringUtils;
import cn.mibetia.gamecenter.open.EWanAdItem;

/**
 * 退出提示框助手对象
 * 
 */
public class ExitDialogHelper {

    /**
     * Overwritten on every showExitDialog call and held until the next one.
     */
    private static View.OnClickListener exitRightBtnListener;

    /**
     * 显示返回退出对话框
     * 
     * @param context
     * @param title 提示语
     * @param rightBtnListener
     */
    public static void showExitDialog(final Context context, String title,
            View.OnClickListener rightBtnListener) {
        ExitDialogHelper.exitRightBtnListener = rightBtnListener;
        EWanAdItem item = null;
        ExitResponse response = DataCache.getInstance().getExit();
        // 尝试重新获取退出窗口背景
        if (response == null) {

            // Both inner callbacks are empty, so this call does not wait for the result; the
            // activity below starts with a null item either way.
            ApiRequests.getLoginInfo(context, new ResultCallback() {

                @Override
                public void onSuccess(BaseResponse response) {
                    ApiRequests.getBanner(context, new ResultCallback() {

                        @Override
                        public void onSuccess(BaseResponse data) {

                        }

                        @Override
                        public void onError(int code, String message) {

                        }

                    });

                }

                @Override
                public void onError(int code, String message) {

                }
            });
        } else {
            // Only the first ad item is shown; an empty or null list leaves item null.
            if (response.getAdItems() != null && response.getAdItems().size() > 0) {
                item = response.getAdItems().get(0);
            }
        }
        // 启动退出对象框界面
        Intent intent = new Intent(context, ExitActivity.class);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 保证不会重复创建ExitActivity实例
        if (StringUtils.isEmpty(title)) {
            // An empty or null title is replaced by the default prompt.
            title = "您确定退出吗？";
        }
        intent.putExtra("title", title);
        intent.putExtra("item", item);
        context.startActivity(intent);
    }

    // --------------------------------------------------------------
    // Public methods
    // --------------------------------------------------------------
    public static View.OnClickListener getExitRightBtnListener() {
        // Null until showExitDialog has run once.
        return exitRightBtnListener;
    }

}
