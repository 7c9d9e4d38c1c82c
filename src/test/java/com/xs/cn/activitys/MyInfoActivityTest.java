/*
 * Robolectric tests that drive MyInfoActivity against the stubbed novel backend. Each test logs a
 * user in, starts the screen and waits for the profile fetch to fill the user-ID field. It then
 * clicks rows and checks the intents started, the toasts shown and the backend state left behind.
 * Gallery is built as the "media" content provider, so a picked image URI resolves to a real file
 * in the cache directory. Its static path is shared between the test that writes the picture and
 * the provider's query, so it must be set before the activity reads the pick result.
 */
package com.xs.cn.activitys;

import static com.xs.cn.activitys.AccountSupport.loggedIn;
import static com.xs.cn.activitys.AccountSupport.reset;
import static com.xs.cn.activitys.AccountSupport.waitFor;
import static com.xs.cn.activitys.AccountSupport.waitForToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.LocalStore;
import com.dorvalio.readnovel.common.UserHelper;
import com.readnovel.base.util.BitmapWriteTool;
import com.xs.webad.R;

import stubs.NovelBackend;

@RunWith(RobolectricTestRunner.class)
public class MyInfoActivityTest {
	/**
	 * The user logged in by the setup; tests read its uid to find the backend account and centre
	 * records, and one test replaces its token.
	 */
	private User user;

	/** The gallery: answers the path of the one picture it holds. */
	public static class Gallery extends ContentProvider {
		/**
		 * Set by the test before the provider is built. query returns it as the only row whatever
		 * the URI, selection or order, so every image URI under this authority maps to this one
		 * file.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The single column is MediaStore.Images.Media.DATA, the column a caller reads to turn
			// a content URI into a file path.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Inserts, deletes and updates change nothing; the tests only read from this provider.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void loggedInUser() throws Exception {
		// reset is called before loggedIn so that this test's login is not made on top of state
		// left by an earlier test.
		reset();
		user = loggedIn("reader02", "abc123");
	}

	private MyInfoActivity start() throws Exception {
		// setup runs create, start and resume. The poll then waits until the user-ID field is
		// non-empty, which shows the asynchronous profile load has reached the views; checks on
		// other fields are only meaningful after that.
		final MyInfoActivity act = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text(act, R.id.tv_userID).length() > 0;
			}
		});
		return act;
	}

	private static String text(Activity act, int id) {
		// A wrong id gives null from findViewById and a NullPointerException here rather than an
		// assertion failure.
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheProfileFromTheServer() throws Exception {
		// The backend is seeded before start so the first profile fetch returns these values. Sex
		// "0" must show as "女", and the same mobile is later passed to the bind screen.
		NovelBackend.Account a = NovelBackend.account(user.getUid());
		a.nickname = "小书虫";
		a.mobile = "13912345678";
		NovelBackend.centre(user.getUid()).info.put("sex", "0").put("email", "reader@example.com");
		MyInfoActivity act = start();
		assertEquals("小书虫", text(act, R.id.tv_nikcName));
		assertEquals("reader02", text(act, R.id.tv_userName));
		assertEquals(user.getUid(), text(act, R.id.tv_userID));
		assertEquals("女", text(act, R.id.tv_gender));
		assertEquals("13912345678", text(act, R.id.tv_phoneNum));
		assertEquals("reader@example.com", text(act, R.id.tv_emall));

		// With a mobile on record, the bind row starts the next screen with is_bind "1" and the
		// stored number.
		act.findViewById(R.id.rl_bindPhone).performClick();
		Intent bind = shadowOf(act).getNextStartedActivity();
		assertEquals("1", bind.getStringExtra("is_bind"));
		assertEquals("13912345678", bind.getStringExtra("mobile"));
	}

	@Test
	public void uploadsACopyOfTheGalleryPicture() throws Exception {
		// The picture lives in the app cache so the test can check later that it still exists. Its
		// bytes are plain text, so the upload is compared byte for byte rather than decoded.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "IMG_0001.jpg");
		byte[] bytes = "a picture from the gallery".getBytes("UTF-8");
		FileOutputStream out = new FileOutputStream(picture);
		out.write(bytes);
		out.close();
		Gallery.path = picture.getPath();
		Robolectric.buildContentProvider(Gallery.class).create("media");

		MyInfoActivity act = start();
		act.findViewById(R.id.rl_userIcon).performClick();
		// Item 0 of the avatar dialog is the gallery choice; item 1, used further down, is the
		// camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult pick = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(MyInfoActivity.IMAGE_REQUEST_CODE, pick.requestCode);
		// The picker returns RESULT_OK with a content URI; Gallery ignores the id at its end.
		shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));

		waitForToast("头像上传成功！");
		// The server receives exactly the picture's bytes and the original file is left in place.
		// Only the files under BitmapWriteTool.ROOTPATH_TEMP must go, and the poll below waits for
		// that; a missing directory counts as empty.
		assertArrayEquals(bytes, NovelBackend.account(user.getUid()).logo);
		assertTrue(picture.exists());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				String[] left = new File(BitmapWriteTool.ROOTPATH_TEMP).list();
				return left == null || left.length == 0;
			}
		});
		// a camera that saved no photo uploads nothing (not the last picture again)
		act.findViewById(R.id.rl_userIcon).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		pick = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(MyInfoActivity.CAMERA_REQUEST_CODE, pick.requestCode);
		// A camera result with no data and no photo written must not resend the previous picture.
		// The upload_logo count staying at 1 proves that no second upload was made.
		shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, null);
		waitForToast("找不到上传图片的路径！");
		assertEquals(1, NovelBackend.requests("upload_logo").size());
		// the profile shows the uploaded avatar, fetched from the server
		final MyInfoActivity again = start();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ImageView) again.findViewById(R.id.iv_usericon)).getDrawable() instanceof BitmapDrawable;
			}
		});
	}

	@Test
	public void uploadsAPhotoTakenWhileTheAppWasGone() throws Exception {
		// start is not used here because the test goes straight to the camera choice without
		// waiting for the profile.
		ActivityController<MyInfoActivity> c = Robolectric.buildActivity(MyInfoActivity.class).setup();
		c.get().findViewById(R.id.rl_userIcon).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The camera intent carries its output URI in MediaStore.EXTRA_OUTPUT. The test writes the
		// single byte 7 to that path, and this byte is what the upload must carry.
		Uri photo = shadowOf(c.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		FileOutputStream out = new FileOutputStream(photo.getPath());
		out.write(7);
		out.close();
		Bundle state = new Bundle();
		// Saving instance state after stop follows the sequence the system uses when it removes
		// the app while the camera is open.
		c.pause().stop().saveInstanceState(state);
		// avatarUri is static, so set(null, null) clears it. The restored activity must then find
		// the photo path in the saved Bundle alone; a leftover static value would let the test
		// pass even if nothing were saved.
		Field f = MyInfoActivity.class.getDeclaredField("avatarUri");
		f.setAccessible(true);
		f.set(null, null);
		// The result goes straight to the restored activity with a null intent, as a camera that
		// wrote to EXTRA_OUTPUT returns it.
		Robolectric.buildActivity(MyInfoActivity.class).setup(state).get()
				.onActivityResult(MyInfoActivity.CAMERA_REQUEST_CODE, Activity.RESULT_OK, null);
		waitForToast("头像上传成功！");
		assertArrayEquals(new byte[] { 7 }, NovelBackend.account(user.getUid()).logo);
		new File(photo.getPath()).delete();
	}

	@Test
	public void changesTheGenderAndOpensTheNicknameScreen() throws Exception {
		final MyInfoActivity act = start();
		act.findViewById(R.id.rl_gender).performClick();
		// The male button is inside the gender dialog. The label is polled because the change goes
		// to the server before the screen shows it.
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_male).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "男".equals(text(act, R.id.tv_gender));
			}
		});
		// Male is stored on the server as "1", and female as "0" as in the first test.
		assertEquals("1", NovelBackend.centre(user.getUid()).info.optString("sex"));

		act.findViewById(R.id.rl_nickName).performClick();
		assertEquals(ChangeNickNameActivity.class.getName(),
				shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logsOutToTheBookshelf() throws Exception {
		MyInfoActivity act = start();
		act.findViewById(R.id.bt_logout).performClick();
		Intent next = shadowOf(act).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Logout returns to MainActivity with the id extra selecting the bookshelf. It also sets
		// the stored login status to logout and clears the in-memory user.
		assertEquals(R.id.main_bookshelf, next.getIntExtra("id", 0));
		assertEquals(LocalStore.UserLoginStatus.logout, LocalStore.getCurLoginStatus(act));
		assertNull(UserHelper.getInstance().getUser());
	}

	@Test
	public void aStaleTokenGetsNoProfileAndNoChange() throws Exception {
		// The token is changed only on the client, so the backend rejects it. Setting the user
		// again makes the activity send the stale token.
		user.setToken("stale");
		UserHelper.getInstance().setUser(user);
		final MyInfoActivity act = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		// start is not used because it would wait for a user ID that never appears; the failure
		// toast R.string.sorryword is awaited instead.
		waitForToast(act.getString(R.string.sorryword));
		act.findViewById(R.id.rl_bindPhone).performClick();
		// With no profile loaded there is no mobile, and the bind row starts nothing.
		assertNull(shadowOf(act).getNextStartedActivity());
		act.findViewById(R.id.rl_gender).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bt_female).performClick();
		waitForToast("修改失败，请稍后重试！");
		// The rejected change leaves the server's sex entry empty.
		assertEquals("", NovelBackend.centre(user.getUid()).info.optString("sex"));
	}
}
