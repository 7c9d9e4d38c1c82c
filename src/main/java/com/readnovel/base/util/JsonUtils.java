/*
 * Parses JSON into a class through one shared Gson instance; blank input and any parse exception
 * both give null, so callers cannot tell them apart.
 */
package com.readnovel.base.util;

import com.google.gson.Gson;

/**
 * JSON与对象的转换。
 */
public class JsonUtils {
	private static final Gson GSON = new Gson();

	/** 解析失败或json为空时返回null。 */
	public static <T> T fromJson(String json, Class<T> cls) {
		if (StringUtils.isBlank(json)) {
			return null;
		}
		try {
			return GSON.fromJson(json, cls);
		} catch (Exception e) {
			LogUtils.error(e.getMessage(), e);
			return null;
		}
	}
}
