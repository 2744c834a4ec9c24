/*
 * Static helpers used across the module: 32-character ids built from a random UUID, the current
 * time, reading a whole Reader into a string, and turning an exception's stack trace into text.
 */
package com.yk.flow.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Date;
import java.util.UUID;

/**
 * 通用工具类
 *
 */
public class GeneralUtil {

	/**
	 * 生成32位的主键ID
	 */
	public static String getUUID() {
		// Removing the four hyphens from the 36-character UUID text leaves 32 hex characters,
		// which is the id length the tests check.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * 当前时间
	 */
	public static Date now() {
		return new Date();
	}

	/**
	 * 读出Reader中的全部文本并关闭Reader
	 * @param reader
	 */
	public static String readStringFromReader(Reader reader) {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		// Try-with-resources closes the caller's reader even when a read fails, and an IOException
		// is rethrown unchecked.
		try (Reader in = reader) {
			// read returns -1 at end of stream, and only the first n chars are appended because a
			// read may fill buf only partly.
			for (int n; (n = in.read(buf)) != -1;) {
				sb.append(buf, 0, n);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}

	/**
	 * 异常的堆栈信息
	 * @param e
	 */
	public static String parseException(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

}
