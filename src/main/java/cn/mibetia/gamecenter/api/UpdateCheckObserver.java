package cn.mibetia.gamecenter.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Notifies a FinishedListener when a broadcast reports that an update check has finished. The
 * constructor registers a receiver for finishedAction on the given context. unregister detaches
 * it, and each matching broadcast calls onUpdateChecked with no data.
 */
public class UpdateCheckObserver {

	private final String TAG = UpdateCheckObserver.class.getSimpleName();

	/**
	 * Senders must broadcast this exact action string for the listener to be notified.
	 */
	public static final String finishedAction = "ewan_gamecenter_check_updata_finished_receiver_intent_filter";

	private FinishedReceiver receiver;
	private FinishedListener listener;

	public UpdateCheckObserver(Context context, FinishedListener listener) {
		this.listener = listener;
		if (receiver == null) {
			receiver = new FinishedReceiver();
			context.registerReceiver(receiver, new IntentFilter(finishedAction));
		}
	}

	/**
	 * Clearing the field turns later calls into no-ops. The registering context should be passed.
	 */
	public void unregister(Context context) {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	private class FinishedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(finishedAction)) {

				// A null listener given at construction makes matching broadcasts do nothing.
				if (null != listener)
					listener.onUpdateChecked();
			}

		}
	}

	public interface FinishedListener {
		public void onUpdateChecked();
	}

}
