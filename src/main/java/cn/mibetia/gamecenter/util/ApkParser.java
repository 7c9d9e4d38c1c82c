/*
 * Helpers around APK files: reading the package name and version from an archive, checking whether
 * a package is installed, installing through a PackageInstaller session and opening the system
 * uninstall screen. Installation streams the file into a session and commits it with a broadcast
 * PendingIntent. One lazily registered receiver then handles the result and launches the
 * confirmation screen when the system asks the user. The receiver is static and shared by all
 * installs, so it is registered at most once per process.
 */
package cn.mibetia.gamecenter.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * apk文件解析、安装与卸载
 */
public class ApkParser {

	private static final String TAG = ApkParser.class.getSimpleName();
	private static final String ACTION_INSTALL_STATUS = "ewan_gamecenter_apk_install_status";
	/**
	 * Assigned only by registerStatusReceiver and never cleared; when non-null, the receiver is
	 * already registered.
	 */
	private static BroadcastReceiver statusReceiver;

	/**
	 * apk信息（随下载任务放进广播，须可序列化）
	 */
	public static class ApkInfo implements Serializable {
		public String packageName;
		public String versionName;
		public String path;
	}

	/**
	 * 读取apk文件的包名和版本，不是有效的apk时返回null
	 */
	public static ApkInfo getApkInfo(Context context, String path) {
		// The file is checked first, so getPackageArchiveInfo is only given existing regular
		// files; a directory or a missing path gives null.
		if (StringUtils.isEmpty(path) || !new File(path).isFile()) {
			return null;
		}
		// Flags 0 reads only the basic manifest data; null here means the file could not be parsed
		// as a package.
		PackageInfo pi = context.getPackageManager().getPackageArchiveInfo(path, 0);
		if (pi == null) {
			return null;
		}
		ApkInfo info = new ApkInfo();
		info.packageName = pi.packageName;
		info.versionName = pi.versionName;
		info.path = path;
		return info;
	}

	/**
	 * Same result as getApkInfo.
	 */
	public static ApkInfo parse(Context context, String path) {
		return getApkInfo(context, path);
	}

	public static boolean isInstalled(Context context, String packageName) {
		if (StringUtils.isEmpty(packageName)) {
			return false;
		}
		try {
			// A package not present on the device throws NameNotFoundException, which is turned
			// into false.
			return context.getPackageManager().getPackageInfo(packageName, 0) != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 通过系统的安装器安装apk，需要用户确认时打开确认界面
	 */
	public static void installApk(Context context, String path) {
		if (StringUtils.isEmpty(path) || !new File(path).isFile()) {
			Logger.error(TAG, "安装文件不存在:" + path);
			return;
		}
		// Uses the application context, so neither the receiver nor the PendingIntent holds on to
		// an activity.
		Context app = context.getApplicationContext();
		InputStream in = null;
		OutputStream out = null;
		try {
			PackageInstaller installer = app.getPackageManager().getPackageInstaller();
			// MODE_FULL_INSTALL means the session receives a complete APK rather than splits added
			// to an existing install.
			int sessionId = installer.createSession(new PackageInstaller.SessionParams(
					PackageInstaller.SessionParams.MODE_FULL_INSTALL));
			PackageInstaller.Session session = installer.openSession(sessionId);
			File file = new File(path);
			in = new FileInputStream(file);
			// The whole file is written as one entry, from offset 0, with its known length.
			out = session.openWrite("base.apk", 0, file.length());
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// fsync flushes the written bytes to the session. The stream has to be closed before
			// commit, and out is set to null so that finally does not close it a second time.
			session.fsync(out);
			out.close();
			out = null;
			// Registered before commit, so the status broadcast cannot arrive before a receiver is
			// listening.
			registerStatusReceiver(app);
			// setPackage limits the broadcast to this app.
			Intent intent = new Intent(ACTION_INSTALL_STATUS).setPackage(app.getPackageName());
			// FLAG_UPDATE_CURRENT keeps the latest extras. From Android 12 (S) a PendingIntent
			// must declare its mutability, and this one has to be mutable because the installer
			// adds the status extras to it.
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				flags |= PendingIntent.FLAG_MUTABLE;
			}
			// The sessionId is used as the request code, so each session gets its own
			// PendingIntent instead of sharing one.
			session.commit(PendingIntent.getBroadcast(app, sessionId, intent, flags).getIntentSender());
			session.close();
		} catch (Exception e) {
			// Uses error, which prints even when SDK logging is turned off.
			Logger.error(TAG, "安装失败:" + e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public static void uninstall(Context context, String packageName) {
		// Opens the system uninstall screen for the package; the user confirms there.
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
		// NEW_TASK lets a non-activity context, such as the application context, start the screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	private static synchronized void registerStatusReceiver(Context app) {
		if (statusReceiver != null) {
			return;
		}
		statusReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A result without a status is treated as a failure.
				int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
				if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
					// The system's confirmation intent. It is started with NEW_TASK because the
					// receiver's context is not an activity.
					Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
					if (confirm != null) {
						confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(confirm);
					}
				} else {
					// Every other result, success included, is only logged, and only when logging
					// is enabled.
					Logger.e(TAG, "安装结果:" + status + " "
							+ intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
				}
			}
		};
		app.registerReceiver(statusReceiver, new IntentFilter(ACTION_INSTALL_STATUS));
	}
}
