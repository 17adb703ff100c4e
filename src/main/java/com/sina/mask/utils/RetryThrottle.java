/*
 * Allows at most one retry after the network was last seen down, and only once 5 seconds have
 * passed.
 */
package com.sina.mask.utils;

import android.content.Context;
import android.os.SystemClock;

import com.sina.sinavideo.util.NetworkUtils;

/**
 * 网络重连时间控制类
 */
public final class RetryThrottle {
	private static boolean networkAvailable = true;
	private static long lastFailureTime = 0;

	/**
	 * 检查是否可以重试加载数据
	 */
	public static boolean canRetry() {
		boolean result = false;
		if (!networkAvailable) {
			long currTime = SystemClock.elapsedRealtime();
			if (currTime - lastFailureTime >= 5 * 1000) {
				result = true;
			}

			// Resetting the flag makes later calls return false until checkNetwork sees the
			// network down again. For example, down at 0 s, a call at 6 s returns true, while a
			// call at 3 s returns false.
			networkAvailable = true;
			lastFailureTime = currTime;
		}

		return result;
	}

	/**
	 * 检查网络状态
	 */
	public static void checkNetwork(Context context) {
		networkAvailable = NetworkUtils.isConnected(context);
		if (!networkAvailable) {
			lastFailureTime = SystemClock.elapsedRealtime();
		}
	}
}
