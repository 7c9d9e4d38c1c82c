/*
 * Application subclass that, on process start, initializes push, crash reporting, analytics and
 * the payment SDK in that order, then schedules the upload of earlier days' user-action logs.
 */
package com.xs.cn.activitys;

import android.os.Build;

import com.dorvalio.readnovel.umpush.UmentPushGetAction;
import com.dorvalio.readnovel.utils.OffLineLogUtils;
import com.readnovel.base.common.CommonApp;
import com.readnovel.base.push.UmengPush;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatReportStrategy;
import com.unicom.dcLoader.Utils;
import com.xs.webad.R;

public class BookApp extends CommonApp {
	public static volatile boolean isInit = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		initUmentPush();
		initBugly();
		initMTAConfig();
		initUniPay();
		// 定时发送以前各天的用户行为日志
		OffLineLogUtils.sendUserActionRecordSchedule();
	}

	private void initUniPay(){
		// The payment SDK is initialized only on API level 9 and above and is skipped on older
		// devices. Its result listener does nothing, so payment results are not handled here.
		if(Build.VERSION.SDK_INT>8){
			Utils.getInstances().initSDK(this,"YOUR_UNIPAY_APP_ID", "YOUR_UNIPAY_CP_CODE", "YOUR_UNIPAY_CP_ID","Example Ltd.","000-00000000","Example App","YOUR_UNIPAY_CHANNEL_ID", 
			new Utils.UnipayPayResultListener(){
				@Override
				public void PayResult(String payCode, int resultCode, String info) {
					
				}
			});
		}
	}
	
	private void initUmentPush() {
		UmengPush.getInstance().init(this, UmentPushGetAction.getInstance());
	}
	
	private void initBugly(){
		//初始化带参数策略的构造方法,可配置相关策略
		CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
		// The channel string from resources tags each crash report with the build's distribution
		// channel.
		strategy.setAppChannel(getResources().getString(R.string.channel));
		strategy.setAppReportDelay(5000);// 延迟5秒上传数据
			//初始化Bugly,在App启动的时候调用和设置只推荐调用一次
			//参数1：应用程序上下文
			//参数2：自定义策略CrashReport.UserStrategy对象，设为null，使用默认策略
			//参数3：true(调试模式),false(非调试模式)，在调试模式会输出crash、Anr日志到Logcat
			CrashReport.initCrashReport(this, getResources().getString(R.string.bugly_key), false, strategy);
	}
	
	/**
	 * 初始化腾讯移动分析
	 */
	private void initMTAConfig() {
		// Analytics runs without debug logging, does not catch uncaught exceptions itself, and
		// sends its data periodically rather than on each event.
		StatConfig.setDebugEnable(false);
		StatConfig.setAutoExceptionCaught(false);
		StatConfig.setStatSendStrategy(StatReportStrategy.PERIOD);
	}
	
}
