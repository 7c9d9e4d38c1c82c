/*
 * Relays app-update broadcasts to an UpdateListener. The constructor registers a receiver for
 * updateAction on the given context. Each matching broadcast yields an int code and a package name
 * for the listener, until unregister detaches the receiver.
 */
package cn.mibetia.gamecenter.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ApkUpdateObserver {

	private final String TAG = ApkUpdateObserver.class.getSimpleName();

	/**
	 * Senders must use this exact action string for the receiver to react.
	 */
	public static final String updateAction = "ewan_gamecenter_apk_update_receiver_intent_filter";

	private ActionReceiver receiver = null;
	private UpdateListener listener;

	public ApkUpdateObserver(Context context, UpdateListener listener) {
		this.listener = listener;
		if (receiver == null) {
			receiver = new ActionReceiver();
			context.registerReceiver(receiver, new IntentFilter(updateAction));
		}
	}

	/**
	 * After the first call the field is null, so repeat calls are no-ops. The registering context
	 * should be passed.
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
			if (action.equals(updateAction)) {

				// A missing "code" extra arrives as 0, and a missing "updateobj_packagename"
				// arrives as null.
				int code = intent.getIntExtra("code", 0);

				String obj = intent.getStringExtra("updateobj_packagename");

				listener.onUpdateEvent(code, obj);
			}

		}
	}

	public interface UpdateListener {
		public void onUpdateEvent(final int code, final String packageName);
	}

}
