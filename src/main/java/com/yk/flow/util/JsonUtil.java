/*
 * Wraps one shared Jackson ObjectMapper for converting JSON to objects and back, and rethrows
 * checked IOExceptions as RuntimeExceptions so callers need no try blocks.
 */
package com.yk.flow.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * json与对象互转（Jackson）
 *
 */
public class JsonUtil {

	/**
	 * ObjectMapper can be shared across threads once it is configured, so one instance serves
	 * every call.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * json字符串转为对象，不是json时抛出RuntimeException
	 * @param json
	 * @param clazz
	 */
	public static <T> T fromJson(String json, Class<T> clazz) {
		try {
			return MAPPER.readValue(json, clazz);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 对象转为json字符串
	 * @param obj
	 */
	public static String toJson(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
