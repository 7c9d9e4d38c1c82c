/*
 * Lenient JSON readers that return the supplied default when a key is missing or holds a value of
 * the wrong type.
 */
package cn.mibetia.gamecenter.api2;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

	public static int getIntValue(JSONObject jsonObj, String name, int defalut) {
		try {
			return jsonObj.getInt(name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return defalut;
	}

	public static String getStringValue(JSONObject jsonObj, String name, String defalut) {
		try {
			return jsonObj.getString(name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return defalut;
	}

}
