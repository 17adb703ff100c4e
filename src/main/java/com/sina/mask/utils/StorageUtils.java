/*
 * Reports whether external storage is mounted, gives its root path with a trailing separator, and
 * gives its free space.
 */
package com.sina.mask.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 设备外部存储工具类
 */
public final class StorageUtils {
	/**
	 * 检查外部存储是否可用
	 */
	public static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 获取外部存储路径
	 */
	public static String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
	}

	/**
	 * 获取外部存储剩余空间。
	 * 
	 * @return <tt>long</tt> 剩余空间字节数。
	 */
	public static long getAvailableBytes() {
		long availableSize = 0;
		if (isExternalStorageMounted()) {
			StatFs fs = new StatFs(getExternalStoragePath());
			// The long cast avoids int overflow: 1,000,000 blocks of 4096 bytes is about 4.1 GB,
			// which is beyond int range.
			availableSize = fs.getAvailableBlocks() * (long) fs.getBlockSize();
		}
		return availableSize;
	}

	/**
	 * 检查外部存储剩余空间是否不小于规定的值。
	 * 
	 * @param minMegaByte
	 *            最小剩余空间限制（MB）
	 * @return 剩余空间是否不小于规定的值。
	 */
	public static boolean hasEnoughSpace(int minMegaByte) {
		// Counts whole megabytes, truncated, so 1.9 MB free fails a minimum of 2. Unmounted
		// storage counts as 0.
		return getAvailableBytes() / 1024 / 1024 >= minMegaByte;
	}
}
