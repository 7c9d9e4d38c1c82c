/*
 * Uploads the picked picture as the current user's avatar. doInBackground reads the file once,
 * writes a copy into the temp folder and uploads the same bytes. It returns the copy's path only
 * when the server answers code "1". onPostExecute turns a null result into a failure toast.
 */
package com.dorvalio.readnovel.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.dorvalio.readnovel.beans.User;
import com.dorvalio.readnovel.common.UserHelper;
import com.readnovel.base.sync.task.EasyTask;
import com.readnovel.base.util.BitmapWriteTool;
import com.readnovel.base.util.FileUtils;
import com.readnovel.base.util.LogUtils;
import com.readnovel.base.util.ViewUtils;
import com.xs.cn.activitys.MyInfoActivity;
import com.xs.cn.http.HttpImpl;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 上传头像。先把选中的图片复制到临时目录，上传这份副本；成功后交给MyInfoActivity.loadImage显示，
 * 它显示后删除副本，用户相册里的原图不动。失败时删除副本。
 */
public class UploadPhotoTask extends EasyTask<Activity, Void, Void, String> {

	private String path;
	private ProgressDialog dialog;

	public UploadPhotoTask(Activity caller, String path) {
		super(caller);
		this.path = path;
	}

	@Override
	public void onPreExecute() {
		super.onPreExecute();
		dialog = ViewUtils.progressLoading(caller, "正在上传头像...");
	}

	@Override
	public String doInBackground(Void... params) {
		User user = UserHelper.getInstance().getUser();
		if (user == null) {
			// With no logged-in user, nothing is copied or uploaded.
			return null;
		}
		File copy = new File(BitmapWriteTool.ROOTPATH_TEMP, "avatar_"
				+ System.currentTimeMillis() + ".jpg");
		try {
			byte[] data = FileUtils.readBytes(new FileInputStream(new File(path)));
			// The temp folder is created on first use.
			copy.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(copy);
			try {
				out.write(data);
			} finally {
				// Closed before uploading so the copy is complete on disk.
				out.close();
			}
			JSONObject json = HttpImpl.uploadPhoto(caller, user.getUid(), user.getToken(),
					data);
			if (json != null && "1".equals(json.optString("code"))) {
				return copy.getPath();
			}
		} catch (IOException e) {
			LogUtils.error(e.getMessage(), e);
		}
		// Reached on any failure, including an answer other than "1"; deleting a copy that was
		// never written is harmless.
		copy.delete();
		return null;
	}

	@Override
	public void onPostExecute(String result) {
		super.onPostExecute(result);
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (result == null) {
			Toast.makeText(caller, "头像上传失败，请稍后重试！", Toast.LENGTH_SHORT).show();
			return;
		}
		// Only MyInfoActivity receives the path; other callers get just the toast.
		if (caller instanceof MyInfoActivity) {
			((MyInfoActivity) caller).loadImage(result);
		}
		Toast.makeText(caller, "头像上传成功！", Toast.LENGTH_SHORT).show();
	}
}
