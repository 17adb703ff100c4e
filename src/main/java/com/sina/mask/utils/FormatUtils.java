/*
 * Turns distances, elapsed times and image suffixes into display strings.
 */
package com.sina.mask.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 公共格式化相关
 */
public final class FormatUtils {
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");

	/**
	 * 距离格式化为区间描述，如<100m、<1km，如果 >2km，则返回>2km；无法解析时原样返回
	 */
	public static String formatDistance(String distance) {
		try {
			// For example, "250" becomes "<500m" and "2000" becomes ">2km"; a string that is not
			// an integer is returned as given.
			int distValue = Integer.valueOf(distance);
			if (distValue < 100) {
				distance = "<100m";
			} else if (distValue < 500) {
				distance = "<500m";
			} else if (distValue < 1000) {
				distance = "<1km";
			} else if (distValue < 2000) {
				distance = "<2km";
			} else {
				distance = ">2km";
			}
		} catch (NumberFormatException e) {
		}
		return distance;
	}

	public static String formatTimeAgo(Date date) {
		long curTime = System.currentTimeMillis() / 1000L;
		long creTime = date.getTime() / 1000L;

		// Counts whole minutes elapsed: 90 gives "1小时前" because hours are truncated, and 3000
		// gives 2 days. Future times give "刚刚".
		int diff = (int) (curTime - creTime) / 60;
		if (diff <= 0) {
			return "刚刚";
		} else if (diff > 0 && diff < 60) {
			return String.format("%1$s分钟前", String.valueOf(diff));
		} else if (diff >= 60 && diff < 1440) {
			return String.format("%1$s小时前", String.valueOf(diff / 60));
		} else if (diff >= 1440 && diff < 30 * 1440) {
			return String.format("%1$s天前", String.valueOf(diff / 1440));
		}
		return "超过30天";
	}

	/**
	 * 格式化图片后缀名为mime类型
	 * 
	 * @param suffix 图片后缀名
	 */
	public static String toMimeType(String suffix) {
		// Any suffix other than bmp, png or gif, including null, maps to jpeg.
		String mimeType = "jpeg";
		if ("bmp".equals(suffix)) {
			mimeType = "x-ms-bmp";
		} else if ("png".equals(suffix)) {
			mimeType = "png";
		} else if ("gif".equals(suffix)) {
			mimeType = "gif";
		}

		return mimeType;
	}
}
