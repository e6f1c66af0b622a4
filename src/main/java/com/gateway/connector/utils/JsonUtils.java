package com.gateway.connector.utils;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class JsonUtils {
	public static Object Deserialize(String json, Class<?> clazz) {
		return JSON.parseObject(json, clazz);
	}

	/**
	 * Reads a JSON array. The text "null" gives null.
	 */
	public static <T> List<T> Deserialize2(String json, Class<T> clazz) {
		return JSON.parseArray(json, clazz);
	}
}
