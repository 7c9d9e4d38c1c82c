/*
 * Process-wide string store over one private SharedPreferences file.
 */
package cn.mibetia.gamecenter.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * sdk的配置存储
 */
public class PrefsUtil {

	private static final String PREFS_NAME = "ewan_gamecenter_prefs";
	private static PrefsUtil instance;
	private SharedPreferences prefs;

	private PrefsUtil(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Synchronised lazy singleton. The application context comes from the first caller, and
	 * contexts passed later are ignored.
	 */
	public static synchronized PrefsUtil getInstance(Context context) {
		if (instance == null) {
			instance = new PrefsUtil(context);
		}
		return instance;
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public void putString(String key, String value) {
		// commit writes synchronously before returning; its boolean result is not checked.
		prefs.edit().putString(key, value).commit();
	}
}
