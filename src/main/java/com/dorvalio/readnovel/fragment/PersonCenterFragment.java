/*
 * Shows the user-center tab: it binds the activity's views, wires each row and button to another
 * screen, and fills the header from a background fetch of the user's profile. init() runs
 * setTopBar, initView, initClickEvent and then getInfo, so views are bound before listeners and
 * data use them. getInfo looks up the stored user and queues a SyncUserInfoRunnable that reports
 * back through handler, which reads the runnable's userinfo field and updates the badges, flags
 * and nickname. Fetches also run on pull-to-refresh and on later resumes while this tab is the
 * pager's current page.
 */
package com.dorvalio.readnovel.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalio.readnovel.base.BaseFragment;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.beans.UserCenterNewbean;
import com.dorvalio.readnovel.common.Constants;
import com.dorvalio.readnovel.common.LocalStore;
import com.dorvalio.readnovel.common.MainTabFragEnum;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.common.ViewHelpProvider;
import com.dorvalio.readnovel.db.orm.dao.impl.VersionShowDao;
import com.dorvalio.readnovel.task.FindUserTask;
import com.dorvalio.readnovel.threads.SyncUserInfoRunnable;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.dorvalio.readnovel.utils.OffLineLogUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.readnovel.base.common.NetType;
import com.readnovel.base.sync.img.EasyImageLoader;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.EncodeUtils;
import com.readnovel.base.util.LogUtils;
import com.readnovel.base.util.NetUtils;
import com.readnovel.base.util.PhoneUtils;
import com.xs.webad.R;
import com.xs.cn.activitys.KeYongYuEActivity;
import com.xs.cn.activitys.MainActivity;
import com.xs.cn.activitys.SignInActivity;
import com.xs.cn.activitys.UserCenterNews;
import com.xs.cn.activitys.UserCenterTask;

public class PersonCenterFragment extends BaseFragment {
	private ImageView bt, ivusericon;
	private Button chongzhi, bt_news, bt_renwu;
	private TextView tv_username, tv_yuedubiCount, tv_month;
	private TextView iv_red_news, tv_author;
	private Button bt_qiandao;
	private ImageView iv_red_qiandao, iv_red_renwu;
	private RelativeLayout rl_leftlayout, rl_ewangame;
	private LinearLayout ll_userinfo;
	private RelativeLayout rl_dingyue, rl_changeuser, rl_jifenqiang,
			rl_authorcenter;
	private RelativeLayout rl_yuedubicount;
	private SyncUserInfoRunnable info;
	private UserCenterNewbean userinfo;
	/**
	 * Static, so it is shared by every instance; when true, onActivityCreated runs init and the
	 * guide check, then clears it so the next creation skips both.
	 */
	public static boolean isClick = false;
	private PopupWindow viewHelp;
	private PullToRefreshScrollView mRefreshableView;
	/**
	 * Lets the first onResume skip the fetch, since init already started one; every later resume
	 * may fetch again.
	 */
	private boolean isFirstLoad = true;// 判断是否是第一次加载，第一次加载时onResume不再获取信息
	private ProgressDialog mWaitDg;
	private String uid;
	private String token;
	/**
	 * Not assigned anywhere in this class.
	 */
	TextView num_iv;

	/**
	 * Runs on the thread that created the fragment; message 99 means the runnable held in info has
	 * its result ready, and 0 leads to the apology toast.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (mWaitDg != null && mWaitDg.isShowing()) {
				mWaitDg.dismiss();
			}

			switch (msg.what) {
			case 99:
				// Both outcomes end the pull-to-refresh spinner, whether the fetch came from a
				// pull or from init/onResume.
				mRefreshableView.onRefreshComplete();
				userinfo = info.userinfo;
				// getActivity() is checked because the reply can arrive after the fragment has
				// been detached.
				if (userinfo != null && getActivity() != null) {
					EasyImageLoader
							.getInstance(Constants.READNOVEL_IMGCACHE)
							.show(userinfo.getUser_logo_path(), ivusericon,
									R.drawable.usericon);

					// The badge is only shown here, never hidden; tapping bt_news hides it.
					// Example: "150" parses to 150 > 99 and shows "99+", while "42" shows "42".
					if (userinfo.getMessage_count() != null
							&& !"0".equals(userinfo.getMessage_count())) {
						iv_red_news.setVisibility(View.VISIBLE);
						if (Long.parseLong(userinfo.getMessage_count()) > 99) {
							iv_red_news.setText("99+");
						} else {
							iv_red_news.setText(userinfo.getMessage_count());
						}
					}

					tv_yuedubiCount.setText(userinfo.getYuedubi_count());

					// A qiandao value of "0" shows the sign-in dot; any other value hides it.
					if (userinfo.getQiandao().equals("0")) {
						iv_red_qiandao.setVisibility(View.VISIBLE);
					} else {
						iv_red_qiandao.setVisibility(View.GONE);
					}
					// The task dot is the reverse rule: "0" hides it and anything else shows it.
					if (userinfo.getShow_assignment().equals("0")) {
						iv_red_renwu.setVisibility(View.GONE);
					} else {
						iv_red_renwu.setVisibility(View.VISIBLE);
					}
					// Only an exact "1" picks the highlighted background; any other value gets
					// feibaoyue_bg, which the author badge also uses for its off state.
					if (userinfo.getIs_baoyue().equals("1")) {
						tv_month.setBackgroundResource(R.drawable.baoyue_bg);
					} else {
						tv_month.setBackgroundResource(R.drawable.feibaoyue_bg);
					}
					if (userinfo.getIs_author().equals("1")) {
						tv_author.setBackgroundResource(R.drawable.author_bg);
					} else {
						tv_author.setBackgroundResource(R.drawable.feibaoyue_bg);
					}

					// A stored font style of 1 passes the nickname through EncodeUtils.s2t before
					// display; other styles show it unchanged.
					if (LocalStore.getFontStyle(getActivity()) == 1) {
						tv_username.setText(EncodeUtils.s2t(userinfo.getNickname()));
					} else {
						tv_username.setText(userinfo.getNickname());
					}
				}

				break;
			case 0:
				mRefreshableView.onRefreshComplete();
				if (getActivity() != null) {
					Toast.makeText(getActivity(),
							getActivity().getString(R.string.sorryword),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 获取个人信息
	 */
	private void getInfo() {
		// When no user is found the screen sends the reader to login and stops the spinner, so no
		// fetch is queued.
		UserHelper.getInstance().getUser(getActivity(),
				new FindUserTask.FindUserListener() {

					@Override
					public void callback(User user, String err) {
						if (user == null) {
							CommonUtils.goToLogin(getActivity());
							mRefreshableView.onRefreshComplete();
							return;
						}
						try {
							// uid and token are kept in fields and handed to the runnable, which
							// uses them for the request.
							uid = user.getUid();
							token = user.getToken();
							if (getActivity() != null) {
								// With no network only a toast is shown and no task is queued.
								if (NetType.TYPE_NONE.equals(NetUtils
										.checkNet())) {
									Toast.makeText(
											getActivity(),
											getActivity().getResources()
													.getString(
															R.string.network_err),
											Toast.LENGTH_SHORT).show();
								} else {
									// info is assigned before the task is queued, so the handler
									// can read info.userinfo once message 99 arrives.
									info = new SyncUserInfoRunnable(
											getActivity(), handler, uid, token);
									EasyTask.addTask(info);
								}
							}
						} catch (Exception e) {
							LogUtils.error(e.getMessage(), e);
						}
					}
				});
	}

	private void initClickEvent() {
		// The balance row and rl_leftlayout record the same action code and both lead to
		// goToCount.
		rl_yuedubicount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OffLineLogUtils.writeUserActionRecord(",1304|");
				goToCount();
			}
		});
		bt_renwu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getActivity(), UserCenterTask.class);
				getActivity().startActivity(intent);
			}
		});
		bt_news.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OffLineLogUtils.writeUserActionRecord(",1305|");
				// Hides the unread badge at once; it reappears only if a later fetch reports a
				// nonzero count.
				iv_red_news.setVisibility(View.GONE);

				Intent intent = new Intent(getActivity(), UserCenterNews.class);
				getActivity().startActivity(intent);
			}
		});

		bt_qiandao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OffLineLogUtils.writeUserActionRecord(",1302|");
				Intent intent = new Intent(getActivity(), SignInActivity.class);
				getActivity().startActivity(intent);
			}
		});

		rl_dingyue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OffLineLogUtils.writeUserActionRecord(",1306|");
				CommonUtils.goMySubVip(getActivity());
			}
		});
		chongzhi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OffLineLogUtils.writeUserActionRecord(",1303|");
				CommonUtils.goToConsume(getActivity());
			}
		});

		rl_leftlayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				OffLineLogUtils.writeUserActionRecord(",1304|");
				goToCount();
			}
		});

		// Switching account goes through the same login screen used when no user is stored.
		rl_changeuser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				OffLineLogUtils.writeUserActionRecord(",1312|");
				CommonUtils.goToLogin(getActivity());
			}
		});

		rl_jifenqiang.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OffLineLogUtils.writeUserActionRecord(",20|");

				CommonUtils.goToAppWall(getActivity());
			}
		});

		ll_userinfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				OffLineLogUtils.writeUserActionRecord(",1311|");
				CommonUtils.goMyInfo(getActivity());
			}
		});
		rl_ewangame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonUtils.goToGameCenter(getActivity());
			}
		});

		rl_authorcenter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CommonUtils.goToAuthorCenter(getActivity());
			}
		});

	}

	/**
	 * Views are looked up through the activity rather than a fragment root, so this must run after
	 * the activity's hierarchy contains the inflated usercenter_new layout.
	 */
	private void initView() {
		mRefreshableView = (PullToRefreshScrollView) getActivity()
				.findViewById(R.id.refresh_root);
		mRefreshableView.setOnRefreshListener(defaultOnRefreshListener);
		tv_username = (TextView) getActivity().findViewById(R.id.tv_username);
		tv_yuedubiCount = (TextView) getActivity()
				.findViewById(R.id.tv_ydbCount);
		bt_qiandao = (Button) getActivity().findViewById(R.id.bt_qiandao);
		iv_red_qiandao = (ImageView) getActivity().findViewById(
				R.id.iv_red_qiandao);
		bt_renwu = (Button) getActivity().findViewById(R.id.bt_renwu);
		iv_red_renwu = (ImageView) getActivity()
				.findViewById(R.id.iv_red_renwu);
		bt_news = (Button) getActivity().findViewById(R.id.bt_news);
		iv_red_news = (TextView) getActivity().findViewById(R.id.iv_red_news);
		chongzhi = (Button) getActivity().findViewById(R.id.bt_chongzhi);
		rl_leftlayout = (RelativeLayout) getActivity().findViewById(
				R.id.rl_leftlayout);
		rl_dingyue = (RelativeLayout) getActivity()
				.findViewById(R.id.rl_dingyue);
		rl_changeuser = (RelativeLayout) getActivity().findViewById(
				R.id.rl_changeuser);
		rl_jifenqiang = (RelativeLayout) getActivity().findViewById(
				R.id.rl_jifenqiang);
		ivusericon = (ImageView) getActivity().findViewById(R.id.ivusericon);
		rl_yuedubicount = (RelativeLayout) getActivity().findViewById(
				R.id.rl_yuedubicount);
		ll_userinfo = (LinearLayout) getActivity().findViewById(
				R.id.ll_userinfo);

		rl_ewangame = (RelativeLayout) getActivity().findViewById(
				R.id.rl_ewangame);
		rl_authorcenter = (RelativeLayout) getActivity().findViewById(
				R.id.rl_authorcenter);
		// The game-center and app-wall rows are hidden when PhoneUtils.checkClass returns false
		// for the named class, so their listeners can never be tapped.
		if (!PhoneUtils.checkClass("com.xs.ad.GameCenter")) {
			rl_ewangame.setVisibility(View.GONE);
		}
		if (!PhoneUtils.checkClass("com.xs.ad.AppWall")) {
			rl_jifenqiang.setVisibility(View.GONE);
		}

		tv_author = (TextView) getActivity().findViewById(R.id.tv_author);
		tv_month = (TextView) getActivity().findViewById(R.id.tv_month);
	}

	/**
	 * Reuses the activity's shared title bar: sets the title text and makes the right-hand button
	 * visible as the settings entry.
	 */
	private void setTopBar() {
		TextView tv = (TextView) getActivity().findViewById(R.id.title_tv);
		tv.setText(getActivity().getString(R.string.usercenter));
		bt = (ImageView) getActivity().findViewById(R.id.title_btn_right1);
		bt.setVisibility(View.VISIBLE);
		bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OffLineLogUtils.writeUserActionRecord(",1301|");
				CommonUtils.goToSetting(getActivity());
			}
		});
	}

	/**
	 * 消费
	 */
	public void goToCount() {
		// Passes null instead of the activity to getUser; with no stored user it opens login,
		// otherwise it opens KeYongYuEActivity with the uid and token as "UID" and "TOKEN" extras.
		UserHelper.getInstance().getUser(null, new FindUserTask.FindUserListener() {

			@Override
			public void callback(User user, String err) {
				if (user == null) {
					CommonUtils.goToLogin(getActivity());
				} else {
					Intent intent = new Intent(getActivity(),
							KeYongYuEActivity.class);
					intent.putExtra("UID", user.getUid());
					intent.putExtra("TOKEN", user.getToken());
					getActivity().startActivity(intent);
				}
			}
		});

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only a creation that follows a set isClick builds the screen here; otherwise
		// setUserVisibleHint does it when the tab becomes visible.
		if (isClick) {
			init();
			UserHelper.getInstance().getUser(getActivity(),
					new FindUserTask.FindUserListener() {
						@Override
						public void callback(User user, String err) {
							// 显示用户中心的引导图
							if (getActivity() != null
									&& user != null
									&& (viewHelp == null || !viewHelp
											.isShowing())) {
								viewHelp = ViewHelpProvider.getInstance()
										.handle(
												getActivity(),
												VersionShowDao.VersionShowEnum.view_help_user_center,
												R.layout.view_help_user_center);
							}
						}
					});

			isClick = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching; the views are found later through the activity in initView.
		return inflater.inflate(R.layout.usercenter_new, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Later resumes fetch only while the host's pager shows the person tab; the cast assumes
		// the host is MainActivity.
		if (!isFirstLoad) {
			FragmentActivity activity = getActivity();
			if (activity != null
					&& ((MainActivity) activity).getViewPager()
							.getCurrentItem() == MainTabFragEnum.person
							.getIndex()) {
				getInfo();
			}
		} else {
			isFirstLoad = false;
		}
	}

	/**
	 * The action record is written each time the screen is (re)initialised; repeated calls replace
	 * listeners rather than stacking them.
	 */
	public void init() {
		OffLineLogUtils.writeUserActionRecord(",13|");
		setTopBar();
		initView();
		initClickEvent();
		getInfo();
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// isVisible() is false until the fragment is added and its view shown, so early hints from
		// the pager do nothing here.
		if (isVisible()) {
			// Becoming visible rebinds views and starts a fresh fetch; the guide check below still
			// runs when the tab is being hidden.
			if (isVisibleToUser) {

				init();
			}
			UserHelper.getInstance().getUser(getActivity(),
					new FindUserTask.FindUserListener() {
						@Override
						public void callback(User user, String err) {
							// 显示用户中心的引导图
							if (getActivity() != null
									&& user != null
									&& (viewHelp == null || !viewHelp
											.isShowing())) {
								viewHelp = ViewHelpProvider.getInstance()
										.handle(
												getActivity(),
												VersionShowDao.VersionShowEnum.view_help_user_center,
												R.layout.view_help_user_center);
							}
						}
					});
		}
		// The framework call comes last so isVisible() above reflects the state before this hint
		// is applied.
		super.setUserVisibleHint(isVisibleToUser);
	}

	private final PullToRefreshBase.OnRefreshListener<ScrollView> defaultOnRefreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {

		@Override
		public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
			// With no network the spinner is closed right away; otherwise getInfo runs and the
			// handler closes it when message 99 or 0 arrives.
			if (NetType.TYPE_NONE.equals(NetUtils.checkNet())) {
				refreshView.onRefreshComplete();
				Toast.makeText(
						refreshView.getContext(),
						refreshView.getContext().getResources()
								.getString(R.string.network_err),
						Toast.LENGTH_SHORT).show();

			} else {
				getInfo();
			}
		}
	};

}
