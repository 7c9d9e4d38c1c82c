/*
 * Maps a server user JSON object onto a User by copying five string fields; json itself must be
 * non-null, or the first optString call throws a NullPointerException.
 */
package com.dorvalio.readnovel.common;

import org.json.JSONObject;

import com.dorvalio.readnovel.beans.User;

/**
 * 服务器JSON转成对象。
 */
public class JsonToBean {

	/** 用户JSON转User；从不返回null，缺少的字段为空串（code也是）。 */
	public static User JsonToUser(JSONObject json) {
		User user = new User();
		user.setCode(json.optString("code", ""));
		user.setUid(json.optString("uid", ""));
		user.setToken(json.optString("token", ""));
		user.setUsername(json.optString("username", ""));
		user.setPassword(json.optString("password", ""));
		return user;
	}
}
