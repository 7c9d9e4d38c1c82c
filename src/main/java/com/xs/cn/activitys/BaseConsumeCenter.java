/*
 * Runs a recharge screen where the user picks one of up to six payment channels, and the matching
 * payment panel is swapped into a shared content container. onCreate fetches the channel list with
 * RechargeChannelTask and then looks up the current user. Only after both finish does it call
 * buttonSetting, which labels the buttons from the returned map and clicks a default one. Each
 * click goes through buttonClick, which restyles the buttons and dispatches on the button text to
 * a replaceContent method. That method clears the container and adds an inflated form, a custom
 * view or a WebView loading a payment URL; the uid "-1" means nobody is logged in.
 */
package com.xs.cn.activitys;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalio.readnovel.base.AbstractBaseActivity;
import com.dorvalio.readnovel.beans.ConsumeQQBean;
import com.dorvalio.readnovel.beans.RelativeLayout;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.beans.WebView;
import com.dorvalio.readnovel.common.JavaScript;
import com.dorvalio.readnovel.common.LocalStore;
import com.dorvalio.readnovel.common.PhoneInfo;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.task.AlipayWalletPayTask;
import com.dorvalio.readnovel.task.FindUserTask;
import com.dorvalio.readnovel.task.RechargeChannelTask;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.dorvalio.readnovel.utils.DefinitionStack;
import com.readnovel.base.common.NetType;
import com.readnovel.base.util.NetUtils;
import com.readnovel.base.util.PhoneUtils;
import com.readnovel.base.util.StringUtils;
import com.readnovel.base.util.ViewUtils;
import com.readnovel.singlebook.DataCallBack;
import com.xs.webad.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements RemoveViewsCallBack so that content_container can report the views it removes; they
 * land in stack.
 */
public class BaseConsumeCenter extends AbstractBaseActivity implements
		RelativeLayout.RemoveViewsCallBack {
	/**
	 * One full-size LayoutParams instance is reused for every panel added to content_container, so
	 * each panel fills the container.
	 */
	android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);

	private Button phone, sms, czk, zfb, wy, qb;
	private LinearLayout ll;
	private android.widget.RelativeLayout rl, retryLayout;
	private RelativeLayout  content_container;
	/**
	 * Holds weak references to removed panels, so being on the stack does not keep a view from
	 * being garbage collected.
	 */
	private DefinitionStack<WeakReference<View>> stack;
	private TextView title_tv;
	private Button retryBtn;
	/**
	 * Filled by findview in a fixed order (phone, sms, czk, zfb, wy, qb). buttonSetting maps the
	 * channel index i onto this order, so index 0 always styles the phone button whatever its
	 * label ends up being.
	 */
	private List<Button> buttonList = new ArrayList<Button>();
	/**
	 * Channel label passed in the intent extra "tag". buttonSetting compares it against the server
	 * channel names to choose the initial panel.
	 */
	private String way;
	
	/**
	 * Resets all six buttons to the unselected look before highlighting btn, so exactly one button
	 * appears pressed.
	 */
	private void buttonClick(Button btn,String url,String uid,String token,String username) {
		for (Button each : buttonList) {
			each.setBackgroundResource(R.drawable.consume_btn);
			each.setTextColor(Color.BLACK);
		}
		btn.setBackgroundResource(R.drawable.consume_channel_button_pressed);
		btn.setTextColor(Color.WHITE);
		View rtnV = null;
		// Dispatch uses the button's current text, which buttonSetting copied from the server map.
		// A channel therefore only gets a panel if its name matches one of these six labels
		// exactly.
		if (btn.getText().equals("手机包月")) {
			rtnV = replaceContentShoujiBaoyue(btn,url,uid,token);
		} else if (btn.getText().equals("短信充值")) {
			rtnV = replaceContentDuanxinChongzhi(btn,url,uid,token);
		} else if (btn.getText().equals("手机充值卡")) {
			rtnV = replaceContentCard(btn,uid,username);
		} else if (btn.getText().equals("支付宝充值")) {
			rtnV = replaceContentZhifubao(btn,uid);
		} else if (btn.getText().equals("银行卡充值")) {
			rtnV = replaceContentBank(btn,uid);
		} else if (btn.getText().equals("Q币卡充值")) {
			rtnV = replaceContentQQPay(btn,uid,username);
		}
		// Tags the new panel with the button that produced it.
		rtnV.setTag(btn);
	}
	
	private void findview() {
		title_tv = (TextView) findViewById(R.id.title_tv);
		title_tv.setText("充值中心");
		rl = (android.widget.RelativeLayout) findViewById(R.id.consume_top);
		retryLayout = (android.widget.RelativeLayout) findViewById(R.id.baoyue_network_unvaliable);
		retryBtn = (Button) findViewById(R.id.by_retry);
		ll = (LinearLayout) findViewById(R.id.consume_sixbtn);
		phone = (Button) ll.findViewById(R.id.consume_phone);
		content_container = (RelativeLayout) findViewById(R.id.content_container);
		sms = (Button) ll.findViewById(R.id.consume_sms);
		czk = (Button) ll.findViewById(R.id.consume_czk);
		zfb = (Button) ll.findViewById(R.id.consume_zfb);
		qb = (Button) ll.findViewById(R.id.consume_qb);
		wy = (Button) ll.findViewById(R.id.consume_wy);
		buttonList.add(phone);
		buttonList.add(sms);
		buttonList.add(czk);
		buttonList.add(zfb);
		buttonList.add(wy);
		buttonList.add(qb);
		
		findViewById(R.id.title_btn_left2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Registers this activity to receive views removed by content_container; they go to
		// removeViews.
		content_container.setRemoveViewsCallBack(this);
	}

	/**
	 * The bank-card form: validates network, login and amount, then hands off to
	 * replaceContentBankWap with the credit-or-debit choice.
	 */
	private View replaceContentBank(final Button btn , final String uidd) {
		content_container.removeAllViews(btn);
		View v = View.inflate(this, R.layout.consume_xyk, null);
		content_container.addView(v, params);
		final EditText input = (EditText) v
				.findViewById(R.id.consume_wy_input);
		Button go = (Button) v.findViewById(R.id.consume_wy_go);
		final RadioGroup rg_wy = (RadioGroup) v.findViewById(R.id.wy);
		RadioButton xyk = (RadioButton) v.findViewById(R.id.wy_xyk_wap);
		RadioButton cck = (RadioButton) v.findViewById(R.id.wy_cck_wap);

		// The first five characters of each radio label keep the normal size and the rest is
		// shrunk. The HTML-decoded strings must therefore be at least five characters long, or
		// setSpan rejects the range.
		int smallSize = (int) getResources().getDimension(
				R.dimen.alipay_radiobutton_small_text_size);
		SpannableString sapnnableString = new SpannableString(Html.fromHtml(getString(R.string.xinyongka_app)));
		sapnnableString.setSpan(new AbsoluteSizeSpan(smallSize), 5, sapnnableString.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		xyk.setText(sapnnableString);

		SpannableString sapnnableString1 = new SpannableString(Html.fromHtml(getString(R.string.cunchuka_app)));
		sapnnableString1.setSpan(new AbsoluteSizeSpan(smallSize), 5, sapnnableString1.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		cck.setText(sapnnableString1);

		go.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (NetType.TYPE_NONE.equals(NetUtils.checkNet())) {
					Toast.makeText(BaseConsumeCenter.this,
							getResources().getString(R.string.network_err),
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Both the empty string and "-1", the default set in onCreate when no user is
				// found, count as not logged in.
				if (TextUtils.isEmpty(uidd) || "-1".equals(uidd)) {
					Toast.makeText(BaseConsumeCenter.this, "您还没有登录哦~",
							Toast.LENGTH_SHORT).show();
					return;
				}

				// A blank field leaves money at 0, which then fails the minimum check below.
				double money = 0;
				if (StringUtils.isNotBlank(input.getText().toString()))
					money = Double.parseDouble(input.getText().toString());

				// Amounts under 2 are rejected, for example 1.5. Exactly 2 passes.
				if (money < 2) {
					ViewUtils.showDialog(BaseConsumeCenter.this, "请输入2.0以上的整数", null);
					input.requestFocus();
					return;
				}
				// The checked radio button decides the card type: the credit-card option sends
				// true and anything else sends false, which replaceContentBankWap turns into the
				// channelType value.
				if (R.id.wy_xyk_wap == rg_wy.getCheckedRadioButtonId()) {
					replaceContentBankWap(money, true, uidd);

				} else {
					replaceContentBankWap(money, false, uidd);
				}
			}
		});
		return v;
	}

	private View replaceContentCard(final Button btn,String uid, String username ) {
		content_container.removeAllViews(btn);

		final  ConsumeCenterForCzk ccfc = new ConsumeCenterForCzk(this,uid, username);
		content_container.addView(ccfc, params);
		return ccfc;
	}

	/**
	 * The URL is loaded only after the view is attached to the container.
	 */
	private View replaceContentDuanxinChongzhi(final Button btn,String url,String uid,String token) {
		content_container.removeAllViews(btn);

		final  ConsumeCenterSMS ccs = new ConsumeCenterSMS(this,uid,token);
		content_container.addView(ccs, params);
		ccs.loadUrl(this, url);
		return ccs;
	}

	private View replaceContentQQPay(final Button btn,final String uidd,final String username) {
		content_container.removeAllViews(btn);

		View v = View.inflate(this, R.layout.consume_qb1, null);
		content_container.addView(v, params);
		// One listener is shared by all six amount buttons; the clicked button's id picks a fixed
		// amount from 5 to 60.
		View.OnClickListener payListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(uidd) || "-1".equals(uidd)) {
					Toast.makeText(BaseConsumeCenter.this, "您还没有登录哦~",
							Toast.LENGTH_SHORT).show();
					return;
				}
				ConsumeQQBean consumeQQBean = new ConsumeQQBean();
				// Runs only after the login check, so the uid here is neither empty nor "-1".
				consumeQQBean.setuId(Integer.parseInt(uidd));
				consumeQQBean.setUserName(username);
				if (v.getId() == R.id.qb_5) {
					consumeQQBean.setPayMoney(5);
				}else if (v.getId() == R.id.qb_10) {
					consumeQQBean.setPayMoney(10);
				}else if (v.getId() == R.id.qb_15) {
					consumeQQBean.setPayMoney(15);
				}else if (v.getId() == R.id.qb_20) {
					consumeQQBean.setPayMoney(20);
				}else if (v.getId() == R.id.qb_30) {
					consumeQQBean.setPayMoney(30);
				}else if (v.getId() == R.id.qb_60) {
					consumeQQBean.setPayMoney(60);
				}
				// Stores the order in LocalStore before the Q-coin panel replaces this screen via
				// replaceContentQbCharge.
				LocalStore.setConsumeQQ(BaseConsumeCenter.this, consumeQQBean);
				replaceContentQbCharge();
			}
		};
		((Button)v.findViewById(R.id.qb_5)).setOnClickListener(payListener);
		((Button)v.findViewById(R.id.qb_10)).setOnClickListener(payListener);
		((Button)v.findViewById(R.id.qb_15)).setOnClickListener(payListener);
		((Button)v.findViewById(R.id.qb_20)).setOnClickListener(payListener);
		((Button)v.findViewById(R.id.qb_30)).setOnClickListener(payListener);
		((Button)v.findViewById(R.id.qb_60)).setOnClickListener(payListener);
		return v;
	}

	/**
	 * Loads url with the user and app parameters appended. If the page fails to load, the WebView
	 * is hidden and the shared retry layout is shown in its place.
	 */
	private View replaceContentShoujiBaoyue(final Button btn,final String url,final String uid,final String token) {
		content_container.removeAllViews(btn);
		PhoneInfo phoneinfo = new PhoneInfo(BaseConsumeCenter.this);
		final int currentVersion = phoneinfo.getCurrentVersion();
		final String apptype = getResources().getString(R.string.apptype);
		final String channel = getResources().getString(R.string.channel);

		final WebView mWebView = new WebView(BaseConsumeCenter.this);
		content_container.addView(mWebView, params);
		JavaScript jsInterface = JavaScript.newInstance(this, mWebView);
		// Exposes jsInterface to page scripts under the name "xs".
		mWebView.addJavascriptInterface(jsInterface, "xs");
		final StringBuffer tempUrl = new StringBuffer();
		// The suffix begins with "&", so url is expected to carry a query string already. For
		// example, "...?a=1" with uid 42 becomes "...?a=1&uid=42&token=...&ct=android&pt=...".
		tempUrl.append("&uid=" + uid + "&token=" + token + "&ct=android&pt="
				+ apptype + "&v=" + currentVersion + "&srcid=" + channel);
		mWebView.loadUrl(url.concat(tempUrl.toString()));
		mWebView.setonReceiveErrorCallBack(new DataCallBack() {
			@Override
			public void callBack(Object obj) {
				mWebView.setVisibility(View.GONE);
				retryLayout.setVisibility(View.VISIBLE);
				// The retry button restores the WebView and reloads the same captured URL, so a
				// retry reuses the uid and token found at startup.
				retryBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mWebView.setVisibility(View.VISIBLE);
						retryLayout.setVisibility(View.GONE);
						mWebView.loadUrl(url.concat(tempUrl.toString()));
					}
				});
			}
		});
		return mWebView;
	}

	private View replaceContentZhifubao(final Button btn ,final String uidd) {
		content_container.removeAllViews(btn);
		 final ConsumeZfb consumeZfb = new ConsumeZfb(this,uidd);
		content_container.addView(consumeZfb, params);
		consumeZfb.setOnAlipayPlugClick(new DataCallBack<Integer>() {
			@Override
			public void callBack(Integer value) {
				// 1: 支付宝钱包支付, 其他: 网页支付
				if (value.intValue() == 1) {
					// The amount field is looked up on the activity, so it is found inside the
					// ConsumeZfb panel that was just added to the container.
					EditText input = (EditText) findViewById(R.id.consume_zfb_input);
					// When the amount is blank or no user is logged in, the wallet path does
					// nothing at all.
					if (StringUtils.isNotBlank(input.getText().toString())
							&& !TextUtils.isEmpty(uidd)
							&& !"-1".equals(uidd)) {
						double rechargeMoney = Double.parseDouble(input.getText()
								.toString());
						new AlipayWalletPayTask(BaseConsumeCenter.this,
								rechargeMoney, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialogInterface,
											int i) {
										Intent intent = new Intent(
												BaseConsumeCenter.this,
												MainActivity.class);
										// The dialog button opens MainActivity with the
										// user-center id as the "id" extra.
										intent.putExtra("id", R.id.main_usercenter);
										startActivity(intent);
									}
								}, AlipayWalletPayTask.AliPayMethod.normal).execute();
					}
				} else {
					// Any value other than 1 switches to the web checkout, using the amount held
					// by the ConsumeZfb panel.
					replaceContentZhifubaoWap(consumeZfb.getMoney(), uidd);
				}
			}
		});
		return consumeZfb;
	}

	/**
	 * Replaces the whole container with a WebView that loads the web checkout for fee.
	 */
	private void replaceContentZhifubaoWap(double fee, String uid) {
		content_container.removeAllViews();
		WebView webView = new WebView(this);
		content_container.addView(webView,params);
		JavaScript jsInterface = JavaScript.newInstance(this, webView);
		webView.addJavascriptInterface(jsInterface, "xs");
		PhoneInfo phoneinfo = new PhoneInfo(BaseConsumeCenter.this);
		int version = phoneinfo.getCurrentVersion();
		String apptype = getResources().getString(R.string.apptype);
		String srcId = getResources().getString(R.string.channel);
		String imei = PhoneUtils.getPhoneImei(this);
		// The blank-uid check runs after the WebView is added, so in that case the container is
		// left holding an unloaded WebView.
		if (StringUtils.isBlank(uid)) {
			Toast.makeText(this, "请登陆后充值2.0元", Toast.LENGTH_LONG).show();
			return;
		}

		// fee is formatted with %s, so a double such as 10 appears as "10.0" in the query.
		String urlStr = String
				.format("http://opendata.bookshop.example/web/alipay.php?a=alipay_pay_wap&uid=%s&fee=%s&pt=%s&srcid=%s&v=%s&ct=%s&imei=%s",
						uid, fee, apptype, srcId, version, "android", imei);
		urlStr += CommonUtils.getPublicArgs(this);
		webView.loadUrl(urlStr);
	}

	/**
	 * Each buttonMap value has the form "name[,url[,defaultFlag]]" and is keyed 0..n-1. Keys must
	 * be consecutive from 0, and n must be at most the six buttons in buttonList.
	 */
	protected void buttonSetting(Map<Integer, String> buttonMap,
			final String channel,final String uid,final String token,final String username) {
		// 充值渠道按钮初始化
		Button pressedBtn = null;
		Button fallbackBtn = null;
		for (int i = 0; i < buttonMap.size(); i++) {
			final Button btn = buttonList.get(i);
			String channelInfo = buttonMap.get(i);
			// Splitting on commas gives one field (name only, empty url), two fields (name and
			// url), or three or more fields (name, url and default flag).
			String[] infoArr = channelInfo.split(",");
			if (infoArr.length <= 2) {
				// 名称[,url]
				String tag = infoArr[0];
				final String url = (infoArr.length == 1) ? "" : infoArr[1];
				btn.setVisibility(View.VISIBLE);
				btn.setText(tag);
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						buttonClick(btn, url,uid,token,username);
					}
				});
				// For entries without a flag, a name equal to channel makes that button the one to
				// press.
				if (tag.equals(channel)) {
					pressedBtn = btn;
				}
			} else {
				// 名称,url,默认标记
				String tag = infoArr[0];
				final String url = infoArr[1];
				String defaultChannel = infoArr[2];
				btn.setVisibility(View.VISIBLE);
				btn.setText(tag);
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						buttonClick(btn, url,uid,token,username);
					}
				});
				// For flagged entries, matching channel only makes a fallback. A flag of "1" takes
				// priority, and a later match in the loop overwrites an earlier one. With channel
				// "X" and entries {0:"A,u,1", 1:"X,u,0"}, button 0 is pressed.
				if (tag.equals(channel)) {
					fallbackBtn = btn;
				}
				if (defaultChannel.equals("1")) {
					pressedBtn = btn;
				}
			}
		}
		// performClick runs the listener set above, which calls buttonClick. If neither a default
		// nor a match was found, no panel is shown.
		if (pressedBtn != null) {
			pressedBtn.performClick();
		} else if (fallbackBtn != null) {
			fallbackBtn.performClick();
		}
	}
	
	/**
	 * Closes the activity directly. The title bar's left button also routes here.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.consume_baoyue);
		findview();
		// Without a "tag" extra, the wallet channel label is used as the initial choice.
		way = getIntent().getStringExtra("tag");
		if (TextUtils.isEmpty(way)) {
			way = "支付宝充值";
		}
		// The user lookup is nested inside the channel callback, so buttonSetting runs only after
		// both the channel map and the user are available.
		new RechargeChannelTask(BaseConsumeCenter.this, null, buttonList,
				new DataCallBack<Map<Integer, String>>() {
					@Override
					public void callBack(final Map<Integer, String> buttonMap) {
						UserHelper.getInstance().getUser(BaseConsumeCenter.this, new FindUserTask.FindUserListener() {
							@Override
							public void callback(User user, String status) {
								// Defaults used when there is no user or a field is null. "-1" is
								// the value the payment panels treat as not logged in.
								String uid = "-1";
								String token = "";
								String username = "";
								if (user != null) {
									if (null != user.getUid())
										uid = user.getUid();
									if (null != user.getToken())
										token = user.getToken();
									if (user.getUsername() != null) {
										username = user.getUsername();
									}
								}
								buttonSetting(buttonMap, way,uid,token,username);
							}
						});
					}
				}).execute();

		stack = new DefinitionStack<WeakReference<View>>();
		SignInActivity.isFromSign = true;
	}

	@Override
	public void removeViews(View view) {
		// Wraps the removed view weakly before pushing it onto stack.
		WeakReference<View> tempView = new WeakReference<View>(view);
		stack.push(tempView);
	}

	/**
	 * Loads the bank-card web checkout. Channel type is "credit_card" when isXyk is true and
	 * "debit_card" otherwise. A fee under 2 or a blank uid shows a toast and closes the whole
	 * activity instead.
	 */
	protected void replaceContentBankWap(double fee, boolean isXyk, String uid) {
		content_container.removeAllViews();
		final WebView wv = new WebView(this);
		content_container.addView(wv, params);
		final String aType = getResources().getString(R.string.apptype);
		final String srcId = getResources().getString(R.string.channel);
		final String version = CommonUtils.getAppVersionCode(BaseConsumeCenter.this)
				+ "";
		final String mIMEInfo = PhoneUtils.getPhoneImei(this);
		wv.addJavascriptInterface(JavaScript.newInstance(this, wv), "xs");
		String check = null;
		String urlStr = null;
		// Repeats the minimum-amount check for callers other than replaceContentBank, whose own
		// check already rejects values under 2.
		if (fee < 2) {
			Toast.makeText(this, "最低充值限额2.0元", Toast.LENGTH_LONG).show();
			finish();
		} else if (StringUtils.isBlank(uid)) {
			Toast.makeText(this, "请登陆后充值2.0元", Toast.LENGTH_LONG).show();
			finish();
		} else if (isXyk) {
			check = "credit_card";
			String url = "http://opendata.bookshop.example/web/alipay.php?a=alipay_pay_wap&channelType=%s&&uid=%s&fee=%s&pt=%s&ct=%s&v=%s&srcid=%s&imei=%s";
			urlStr = String.format(url, check, uid, fee, aType, "android",
					version, srcId, mIMEInfo);
			urlStr += CommonUtils.getPublicArgs(this);
			wv.loadUrl(urlStr);
		} else {
			check = "debit_card";
			String url = "http://opendata.bookshop.example/web/alipay.php?a=alipay_pay_wap&channelType=%s&&uid=%s&fee=%s&pt=%s&ct=%s&v=%s&srcid=%s&imei=%s";
			urlStr = String.format(url, check, uid, fee, aType, "android",
					version, srcId, mIMEInfo);
			urlStr += CommonUtils.getPublicArgs(this);
			wv.loadUrl(urlStr);
		}
	}

	/**
	 * Clears the container and shows ConsumeQb2, the step that follows storing the order in
	 * replaceContentQQPay.
	 */
	protected void replaceContentQbCharge() {
		content_container.removeAllViews();
		final ConsumeQb2 qb2 = new ConsumeQb2(this);
		content_container.addView(qb2, params);
	}
}
