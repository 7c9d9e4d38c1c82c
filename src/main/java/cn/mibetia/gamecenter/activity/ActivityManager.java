/*
 * Keeps a static list of live activities so callers can tell when none remain and can finish every
 * top-level one at once.
 */
package cn.mibetia.gamecenter.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityManager {
	private static List <Activity> activityList = new ArrayList <Activity>();

	public static void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public static void removeActivity(Activity activity) {
		activityList.remove(activity);
	}

	public static boolean isEmpty() {
		return (activityList == null) || (activityList.size() <= 0);
	}

	public static void finishActivity() {
		for (Activity activity : activityList) {
			// Embedded child activities are skipped, and so are activities that are already
			// finishing.
			if (activity.isChild()) {
				continue;
			}
			
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

}
