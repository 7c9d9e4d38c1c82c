/*
 * Tops up the user's wallet through the Alipay SDK for a fixed amount. onPreExecute shows a
 * progress dialog. doInBackground then asks the server for signed order content for the current
 * user and hands the built parameter string to PayTask.pay. onPostExecute closes the progress
 * dialog. The SDK's status string picks between a success dialog wired to the caller's positive
 * listener and a dialog showing the SDK memo. Failures are shown as toasts or dialogs, or logged;
 * none is thrown to the caller.
 */
package com.dorvalio.readnovel.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.dorvalio.readnovel.beans.AliPayBean;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.UserHelper;
import com.readnovel.base.newalipay.Result;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.LogUtils;
import com.readnovel.base.util.ViewUtils;
import com.xs.webad.R;
import com.xs.cn.http.HttpImpl;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/** 钱包充值任务 */
public class AlipayWalletPayTask extends EasyTask<Activity, Void, Void, Void> {

    /** 支付金额 */
    private double money;
    private DialogInterface.OnClickListener positiveListener;
    private volatile boolean isRunning;
    private ProgressDialog pd;
    /**
     * The result status that counts as a completed payment; any other status shows the SDK memo
     * instead.
     */
    private static final String ALIPAY_PAY_SUCCESS = "9000";
    private AliPayMethod alipayMethod;

    /**
     * Payment channel passed to the server with the order request; each constant carries a tag
     * string that the request can use.
     */
    public static enum AliPayMethod {
        /** 支付宝普通 */
        normal(""),
        /** 支付宝快捷 */
        express("expressGateway");
        private String tag;

        AliPayMethod(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }

    }

    public AlipayWalletPayTask(Activity caller, double money,
            DialogInterface.OnClickListener positiveListener,
            AliPayMethod alipayMethod) {
        super(caller);
        this.money = money;
        this.positiveListener = positiveListener;
        this.alipayMethod = alipayMethod;
    }

    /**
     * Called from doInBackground, so all user feedback goes through the OnUI helpers rather than
     * touching views directly.
     */
    private void pay(User user) {
        try {
            AliPayBean appPayInfo = HttpImpl.alipayApp(caller, user.getUid(),
                    money, alipayMethod);
            // A null bean means the order request failed; the user gets a network-check toast and
            // no payment is started.
            if (appPayInfo == null) {
                ViewUtils.toastOnUI(caller,
                        caller.getString(R.string.net_err_need_check_msg),
                        Toast.LENGTH_SHORT);
            } else {
                // Both server values arrive URL-encoded. The order content is decoded and used
                // as-is, while the signature is decoded and then re-encoded as UTF-8 before it is
                // appended.
                String orderInfo = URLDecoder.decode(appPayInfo.getContent());
                String sign = URLDecoder.decode(appPayInfo.getSign());
                /** 参数编码 **/
                try {
                    sign = URLEncoder.encode(sign, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    LogUtils.error(e.getMessage(), e);
                }
                // Builds content&sign="…"&sign_type="RSA"; e.g. content a=1 with sign x+y gives
                // a=1&sign="x%2By"&sign_type="RSA".
                final String payParams = orderInfo + "&sign=\"" + sign
                        + "\"&sign_type=\"RSA\"";

                PayTask alipay = new PayTask(caller);
                String result = alipay.pay(payParams);
                Result alipayResult = new Result(result);
                if (ALIPAY_PAY_SUCCESS.equals(alipayResult.getResultStatus())) {
                    ViewUtils.showDialogOnUi(caller, "温馨提示", "交易成功",
                            positiveListener);
                } else {
                    ViewUtils.showDialogOnUi(caller, "温馨提示",
                            alipayResult.getMemo(), null);
                }
            }
        } catch (Throwable e) {
            LogUtils.error(e.getMessage(), e);
        }
    }

    @Override
    public Void doInBackground(Void... params) {
        if (!isRunning) {
            User user = UserHelper.getInstance().getUser();
            if (user != null) {
                pay(user);
            } else {
                ViewUtils.showDialogOnUi(caller, "温馨提示", "请输入20以上的整数", null);
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        isRunning = false;
        // pd is the dialog created in onPreExecute.
        pd.cancel();
    }

    @Override
    public void onPreExecute() {
        pd = ViewUtils.progressLoading(caller);
    }
}
