/*
 * Relays download-progress broadcasts to a DownloadListener. The constructor registers a private
 * receiver for downloadAction on the given context. Each matching broadcast is unpacked into an
 * int code and a DownloadTask and handed to the listener. unregister must be called to detach the
 * receiver again.
 */
package cn.mibetia.gamecenter.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.mibetia.gamecenter.model.DownloadTask;

public class ApkDownloadObserver {

	private final String TAG = ApkDownloadObserver.class.getSimpleName();

	/**
	 * Broadcasts must use exactly this action string to reach the receiver.
	 */
	public static final String downloadAction = "ewan_gamecenter_apk_download_receiver_intent_filter";

	private ActionReceiver receiver = null;
	private DownloadListener listener;

	public ApkDownloadObserver(Context context, DownloadListener listener) {
		this.listener = listener;
		if (receiver == null) {
			receiver = new ActionReceiver();
			context.registerReceiver(receiver, new IntentFilter(downloadAction));
		}
	}

	/**
	 * Setting the field to null makes further calls do nothing. The same context used at
	 * registration should be passed.
	 */
	public void unregister(Context context) {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	private class ActionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(downloadAction)) {

				// A broadcast without a "code" extra reports 0, and one without "downloadobj"
				// passes null to the listener.
				int code = intent.getIntExtra("code", 0);

				DownloadTask obj = (DownloadTask) intent
						.getSerializableExtra("downloadobj");

				listener.onDownloadEvent(code, obj);
			}

		}
	}

	public interface DownloadListener {
		public void onDownloadEvent(final int code,
				final DownloadTask downloadObj);
	}

}
