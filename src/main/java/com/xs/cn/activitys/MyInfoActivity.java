/*
 * Shows the signed-in user's profile and lets them change avatar and gender, open the nickname,
 * phone, email and password screens, or log out. Each onResume queues a SyncUserInfoRunnable on
 * EasyTask; it and the gender update report back by posting message codes to the shared handler,
 * which closes the wait dialog and fills the views. A picked or captured image comes back through
 * onActivityResult, which turns the gallery Uri or the static Uri from getAvatarUri into a file
 * path and hands it to UploadPhotoTask. That static Uri is also saved in the instance state so it
 * survives the activity being recreated.
 */
package com.xs.cn.activitys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalio.readnovel.base.AbstractBaseFragmentActivity;
import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.beans.UserCenterNewbean;
import com.dorvalio.readnovel.common.Constants;
import com.dorvalio.readnovel.common.UserHelper;
import com.dorvalio.readnovel.task.UploadPhotoTask;
import com.dorvalio.readnovel.threads.SyncUserInfoRunnable;
import com.dorvalio.readnovel.threads.UpdateInfoRunnable;
import com.dorvalio.readnovel.utils.CommonUtils;
import com.dorvalio.readnovel.utils.OffLineLogUtils;
import com.readnovel.base.common.CommonApp;
import com.readnovel.base.common.NetType;
import com.readnovel.base.sync.img.EasyImageLoader;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.BitmapWriteTool;
import com.readnovel.base.util.ImageUtils;
import com.readnovel.base.util.LogUtils;
import com.readnovel.base.util.NetUtils;
import com.readnovel.base.util.ViewUtils;
import com.xs.webad.R;
import com.xs.cn.activitys.SelectGenderDialog.SelectGenderMenuListener;

import java.io.File;
import java.util.Date;

public class MyInfoActivity extends AbstractBaseFragmentActivity implements
		OnClickListener {

	private UserCenterNewbean userinfo = null;
	public static final int MSG_CHANGEGENDER_SUCESS = 1;
	public static final int MSG_CHANGEFAIL = 2;
	public static final int MSG_REFRESH = 2005;
	public static final int MSG_CHANGENETFAIL = 123;
	private SyncUserInfoRunnable info;
	/**
	 * Read once when the activity is constructed; every later call uses this captured object, and
	 * a null here turns getUserInfo into a no-op.
	 */
	public User user = UserHelper.getInstance().getUser();
	public String uid;
	public String token;
	public String gender;
	private ProgressDialog mWaitDg;
	private RelativeLayout rl_userIcon;
	private RelativeLayout rl_nickName;
	private RelativeLayout rl_gender;
	private RelativeLayout rl_bindPhone;
	private RelativeLayout rl_bindEmall;
	private RelativeLayout rl_changePassWord;
	/**
	 * The %d is filled in getAvatarUri with the current time in milliseconds, so a time of 12345
	 * gives ROOTPATH_TEMP/12345.jpg.
	 */
	public static final String TEMPPATH = BitmapWriteTool.ROOTPATH_TEMP
			+ File.separator + "%d.jpg";
	private TextView tv_nikcName;
	private TextView tv_userName;
	private TextView tv_userID;
	private TextView tv_gender;
	private TextView tv_phoneNum;

	private TextView tv_emall;

	private ImageView usericon;

	private Button bt_logout;

	public static final int IMAGE_REQUEST_CODE = 101;
	public static final int CAMERA_REQUEST_CODE = 102;
	public static final int LOADAVATAR_REQUESTCODE = 2201;
	private String urlpath;
	/**
	 * Static so the same target file is still known when the result arrives, even if this instance
	 * was replaced in between.
	 */
	private static Uri avatarUri = null;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both the profile load and the gender change show this dialog, so any message that
			// arrives closes it first.
			if (mWaitDg != null && mWaitDg.isShowing()) {
				mWaitDg.dismiss();
			}

			// Codes 0 and 99 are plain literals; 2 is shared by MSG_CHANGEFAIL only, since
			// MSG_REFRESH is 2005.
			switch (msg.what) {
			case 0:
				ViewUtils.toastShort(CommonApp.getInstance(),
						CommonApp.getInstance().getString(R.string.sorryword));
				break;
			case MSG_CHANGENETFAIL:
				Toast.makeText(MyInfoActivity.this,
						getString(R.string.network_err), Toast.LENGTH_SHORT)
						.show();
				break;
			case 99:
				// The result is read from the runnable's field, so info must be the runnable
				// queued by getUserInfo before this message was posted.
				userinfo = info.userinfo;
				if (userinfo != null) {
					EasyImageLoader
							.getInstance(Constants.READNOVEL_IMGCACHE).show(
									userinfo.getUser_logo_path(), usericon,
									R.drawable.usericon);

					tv_nikcName.setText(userinfo.getNickname());
					// Username and uid come from the cached User, not from the fetched profile.
					tv_userName.setText(user.getUsername());
					tv_userID.setText(user.getUid());
					// "1" shows 男, "0" shows 女, and any other value, such as "unknow" sent by the
					// gender dialog, shows 空.
					if (userinfo.getSex().equals("1")) {
						tv_gender.setText("男");
					} else if (userinfo.getSex().equals("0")) {
						tv_gender.setText("女");
					} else {
						tv_gender.setText("空");
					}
					tv_phoneNum.setText(userinfo.getMobile());
					tv_emall.setText(userinfo.getEmail());

				}
				break;
			case MSG_CHANGEGENDER_SUCESS:
				// gender is assigned in changeGender after the task is queued. This is still seen
				// here because the message is handled on the main looper only after changeGender
				// returns.
				if (gender.equals("0")) {
					tv_gender.setText("女");
				} else if (gender.equals("1")) {
					tv_gender.setText("男");
				} else {
					tv_gender.setText("空");
				}
				break;
			case MSG_CHANGEFAIL:
				Toast.makeText(MyInfoActivity.this, "修改失败，请稍后重试！",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};

	public void getUserInfo() {
		if (user == null) {
			return;
		}
		try {
			uid = user.getUid();
			token = user.getToken();
			// When offline only a toast is shown; no dialog opens and no message will come back.
			if (NetType.TYPE_NONE.equals(NetUtils.checkNet())) {
				Toast.makeText(MyInfoActivity.this,
						getResources().getString(R.string.network_err),
						Toast.LENGTH_SHORT).show();
			} else {
				mWaitDg = ViewUtils.progressLoading(MyInfoActivity.this);
				mWaitDg.show();
				info = new SyncUserInfoRunnable(MyInfoActivity.this, handler,
						uid, token);
				EasyTask.addTask(info);
			}
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After the process was killed while the camera was in front, the static Uri is gone.
		if (avatarUri == null && savedInstanceState != null) {
			avatarUri = savedInstanceState.getParcelable("avatarUri");
		}
		OffLineLogUtils.writeUserActionRecord(",23|");
		setContentView(R.layout.my_info);
		initView();
		initClickListener();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("avatarUri", avatarUri);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume makes edits made in the nickname, phone or email screens
		// appear on return.
		getUserInfo();

	}

	public void goBack(View view) {
		finish();
	}

	public void startAct(Class<?> cls) {
		Intent in = new Intent(this, cls);
		startActivity(in);
	}

	public void initClickListener() {
		rl_userIcon.setOnClickListener(this);
		rl_nickName.setOnClickListener(this);
		rl_gender.setOnClickListener(this);
		rl_bindPhone.setOnClickListener(this);
		rl_bindEmall.setOnClickListener(this);
		rl_changePassWord.setOnClickListener(this);
		bt_logout.setOnClickListener(this);
	}

	public void initView() {
		rl_userIcon = (RelativeLayout) findViewById(R.id.rl_userIcon);
		rl_nickName = (RelativeLayout) findViewById(R.id.rl_nickName);
		rl_gender = (RelativeLayout) findViewById(R.id.rl_gender);
		rl_bindPhone = (RelativeLayout) findViewById(R.id.rl_bindPhone);
		rl_bindEmall = (RelativeLayout) findViewById(R.id.rl_bindEmall);
		rl_changePassWord = (RelativeLayout) findViewById(R.id.rl_changePassWord);
		tv_nikcName = (TextView) findViewById(R.id.tv_nikcName);
		tv_userName = (TextView) findViewById(R.id.tv_userName);
		tv_userID = (TextView) findViewById(R.id.tv_userID);
		tv_gender = (TextView) findViewById(R.id.tv_gender);
		tv_phoneNum = (TextView) findViewById(R.id.tv_phoneNum);
		tv_emall = (TextView) findViewById(R.id.tv_emall);
		usericon = (ImageView) findViewById(R.id.iv_usericon);
		bt_logout = (Button) findViewById(R.id.bt_logout);
	}

	@Override
	public void onClick(View v) {

		// Rows are matched by comparing the clicked view's id with each field's id, in this order.
		if (v.getId() == rl_userIcon.getId()) {
			CommonUtils.uploadPhoto(this);

		} else if (v.getId() == rl_gender.getId()) {
			final SelectGenderDialog dialog = new SelectGenderDialog(this);
			dialog.setSelectGenderMenuListener(new SelectGenderMenuListener() {

				@Override
				public void female() {
					changeGender("0");
				}

				@Override
				public void male() {
					changeGender("1");
				}

				@Override
				public void noneGender() {
					// This literal is sent as the gender value; the handler shows it as 空.
					changeGender("unknow");
				}
			});
			dialog.show();

		} else if (v.getId() == bt_logout.getId()) {

			OffLineLogUtils.writeUserActionRecord(",2300|");

			CommonUtils.logout(this);

			// After logging out, the main screen is opened with the bookshelf id as an extra, and
			// this screen is finished so Back cannot return to it.
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("id", R.id.main_bookshelf);
			startActivity(intent);
			this.finish();

		} else if (v.getId() == rl_nickName.getId()) {

			startAct(ChangeNickNameActivity.class);

		} else if (v.getId() == rl_bindPhone.getId()) {
			// userinfo stays null until the first load succeeds, so taps before then are ignored.
			if (userinfo == null) {
				return;
			}
			Intent it = new Intent(this, BindMobileActivity.class);
			it.putExtra("is_bind", userinfo.getIs_bind());
			it.putExtra("mobile", userinfo.getMobile());
			startActivity(it);

		} else if (v.getId() == rl_bindEmall.getId()) {

			startAct(UpdateInfo.class);

		} else if (v.getId() == rl_changePassWord.getId()) {
			OffLineLogUtils.writeUserActionRecord(",2301|");
			startAct(UpdateMiMa.class);

		}
	}

	private void changeGender(String gender) {
		// Returning here leaves this.gender unchanged and shows no dialog.
		if (NetUtils.checkNet().equals(NetType.TYPE_NONE)) {
			Toast.makeText(MyInfoActivity.this, R.string.network_err,
					Toast.LENGTH_SHORT).show();
			return;
		}

		mWaitDg = ViewUtils.progressLoading(this);
		mWaitDg.show();
		// Only the gender is passed; the three other fields are sent as empty strings, using the
		// uid and token stored by the last getUserInfo.
		EasyTask.addTask(new UpdateInfoRunnable(this, handler, uid, token, "",
				"", "", gender));
		this.gender = gender;
	}

	public void loadImage(final String path) {

		// The bitmap is decoded before the delete task is queued, so removing the file afterwards
		// does not affect what is shown.
		usericon.setImageBitmap(ImageUtils.readBitMap(path));
		EasyTask.addTask(new Runnable() {
			@Override
			public void run() {
				File f = new File(path);
				if (f.exists()) {
					f.delete();
				}
			}
		});
	}

	/**
	 * 根据Uri获取图片的绝对路径
	 */
	public String getPath(Uri uri) {
		String path = null;
		if (!TextUtils.isEmpty(uri.getAuthority())) {
			Cursor cursor = managedQuery(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null,
					null);
			// Reads the file path from the DATA column of the first row of the media query.
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
		}
		return path;
	}

	public static Uri getAvatarUri() {
		// Created lazily once; every later call returns the same Uri until the process ends, and
		// the parent folder is made if it is missing.
		if (avatarUri == null) {
			String path = String.format(TEMPPATH, new Date().getTime());
			File file = new File(path);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			avatarUri = Uri.fromFile(file);
		}
		return avatarUri;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed results are ignored entirely.
		if (resultCode == Activity.RESULT_OK) {
			// Cleared first so a path left over from an earlier result is never uploaded again.
			urlpath = null;
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:
				urlpath = getPath(data.getData());
				break;
			case CAMERA_REQUEST_CODE:
				// The camera is expected to write to the file behind avatarUri; the path is only
				// accepted if that file now exists.
				String path = avatarUri.getPath();
				File file = new File(path);
				if (file.exists()) {
					urlpath = path;
				}
				break;
			default:
				break;
			}
			// A null path, from an unknown request code, a missing camera file or an
			// authority-less Uri, and an empty one both end in a toast instead of an upload.
			if (urlpath == null || "".equals(urlpath)) {
				showToast("找不到上传图片的路径！");
			} else {
				new UploadPhotoTask(this, urlpath).execute();
			}
		}
	}

	private void showToast(final String msg) {
		// Posting to the UI thread lets this be called from any thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(MyInfoActivity.this, msg,
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
	}

}
