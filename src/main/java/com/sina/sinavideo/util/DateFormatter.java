package com.sina.sinavideo.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Tool for formatting date
 * 
 */
public final class DateFormatter {
	private final static StringBuilder builder = new StringBuilder();
	/**
	 * Shared by both methods, which are synchronized so that threads take turns with it. Each call
	 * resets the pattern first because the other method may have changed it.
	 */
	private final static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public static synchronized String formatDateTime(long createTime) {
		Date date = new Date(createTime);
		formatter.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
		String createTimeStr = "";
		try {
			createTimeStr = formatter.format(date);
		} catch (Exception e) {
			// On failure this formats the current time, not createTime. If that also fails, the
			// result is an empty string.
			try {
				createTimeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return createTimeStr;
	}

	public static synchronized String formatDate(long createTime) {
		Date date = new Date(createTime);
		formatter.applyPattern("yyyy-MM-dd");
		return formatter.format(date);
	}
}
